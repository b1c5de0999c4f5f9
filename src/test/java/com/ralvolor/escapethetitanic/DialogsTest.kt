/*
 * Tests the dialog paths: DialogBridge alerts, the rating dialog opened by CustomRating, and the
 * invite dialog. Each test launches Main, opens a dialog and lets the main looper run. It then
 * acts on the shown views and checks either the engine's log or the intent the activity tried to
 * start. The rating tests find RateFragment by its tag in the framework fragment manager. closed()
 * checks that the dialog is dismissed and the fragment removed.
 */
package com.ralvolor.escapethetitanic

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.RatingBar
import com.facebook.FacebookSdk
import com.facebook.share.widget.AppInviteDialog
import com.galrafen.ratedlg.CustomRating
import com.galrafen.ratedlg.RateFragment
import com.solvibex.fbinvite.FBInviteDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun alert(id: Int, vararg b: String?): AlertDialog {
        EngineLog.mark()
        // The labels map to positive, negative and neutral in that order, and a null label passes
        // through as null.
        assertTrue(DialogBridge.showAlert(id, "T", "M", arrayOf(*b)))
        idle()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun alertButtonsAndCancelReachEngine() {
        launchMain()
        for (i in 0..2) {
            val d = alert(i, "a", "b", "c")
            assertEquals("T", shadowOf(d).title)
            assertEquals("M", shadowOf(d).message)
            // BUTTON_POSITIVE is -1, NEGATIVE -2 and NEUTRAL -3, so i = 0, 1, 2 clicks each button
            // in turn. The engine gets the alert id and then the index of the clicked label.
            d.getButton(AlertDialog.BUTTON_POSITIVE - i).performClick()
            assertEquals(listOf("nativeOnDialogFinished $i $i"), EngineLog.await("nativeOnDialogFinished"))
        }
        // Empty and null labels hide their buttons, so only the neutral "n" stays visible.
        val d = alert(9, "", null, "n")
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_POSITIVE).visibility)
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        assertEquals(View.VISIBLE, d.getButton(AlertDialog.BUTTON_NEUTRAL).visibility)
        // Cancelling reports -1 in place of a button index.
        d.cancel()
        assertEquals(listOf("nativeOnDialogFinished 9 -1"), EngineLog.await("nativeOnDialogFinished"))
    }

    private fun rate(a: Activity): RateFragment {
        // The package given here, not the app's own, is the one the store intents target.
        CustomRating().show("com.other.game", a)
        idle()
        // Makes the transaction added by show() run now, so findFragmentByTag can see the
        // fragment.
        a.fragmentManager.executePendingTransactions()
        val f = a.fragmentManager.findFragmentByTag(RateFragment.TAG) as RateFragment
        assertTrue(f.dialog.isShowing)
        return f
    }

    private fun view(f: RateFragment, name: String): View =
        f.view!!.findViewById<View>(f.activity.resources.getIdentifier(name, "id", f.activity.packageName))!!

    private fun closed(a: Activity, f: RateFragment) {
        idle()
        a.fragmentManager.executePendingTransactions()
        assertFalse(f.dialog?.isShowing ?: false)
        assertNull(a.fragmentManager.findFragmentByTag(RateFragment.TAG))
    }

    @Test
    fun fiveStarsOpensStorePage() {
        val a = launchMain().get()
        val f = rate(a)
        (view(f, "rating_bar") as RatingBar).rating = 5f
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.other.game"), i.data)
        closed(a, f)
    }

    @Test
    fun fiveStarsWithoutWebAppTriesStoreAppThenTells() {
        val a = launchMain().get()
        // With checkActivities on, starting an intent that nothing resolves throws, as on a
        // device.
        shadowOf(a.application).checkActivities(true)
        var f = rate(a)
        (view(f, "rating_bar") as RatingBar).rating = 5f
        // When nothing can open the store, a toast says so and the dialog still closes.
        assertEquals("No app can open the store.", ShadowToast.getTextOfLatestToast())
        closed(a, f)
        val store = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.other.game"))
        // Registering a handler for the market intent makes it resolve, so that intent is started
        // in place of the web page.
        shadowOf(a.packageManager).addResolveInfoForIntent(
            store, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store"; name = "S" } },
        )
        f = rate(a)
        (view(f, "rating_bar") as RatingBar).rating = 5f
        assertEquals(store.data, shadowOf(a).nextStartedActivity.data)
        closed(a, f)
    }

    @Test
    fun ratingDialogSurvivesRotation() {
        val c = launchMain()
        rate(c.get())
        // Recreation restores the fragment with its dialog still showing and the same package id,
        // as the next lines check.
        c.recreate()
        idle()
        val a = c.get()
        val f = a.fragmentManager.findFragmentByTag(RateFragment.TAG) as RateFragment
        assertTrue(f.dialog.isShowing)
        (view(f, "rating_bar") as RatingBar).rating = 5f
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.other.game"), shadowOf(a).nextStartedActivity.data)
    }

    @Test
    fun fewerStarsAsksFeedbackAndCloseCancels() {
        val a = launchMain().get()
        var f = rate(a)
        (view(f, "rating_bar") as RatingBar).rating = 3f
        val c = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, c.action)
        val e = c.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SENDTO, e.action)
        assertEquals("mailto", e.data!!.scheme)
        closed(a, f)
        f = rate(a)
        // The close button dismisses the dialog without starting any activity.
        view(f, "closeBtn").performClick()
        closed(a, f)
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun inviteOpensAppLinkOnlyAfterInit() {
        val a = launchMain().get()
        // Clears SDK initialization, so the first showInviteDialog starts nothing.
        FacebookSdk.resetForTest()
        val fb = FBInviteDialog()
        fb.showInviteDialog()
        assertNull(shadowOf(a).nextStartedActivity)
        fb.init(a)
        fb.showInviteDialog()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals(Uri.parse("https://fb.me/YOUR_APP_LINK_ID"), i.data)
        // The intent also carries the preview image URL extra.
        assertEquals("http://games.example/titanicscr.png", i.getStringExtra(AppInviteDialog.EXTRA_PREVIEW_IMAGE_URL))
    }
}
