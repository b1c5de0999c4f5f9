/*
 * Checks what one launch of Main leaves behind: the bootstrap calls logged with the locale, the
 * app version and the storage paths, icon.png copied into filesDir, and the game surface view. It
 * also checks that pause and resume reach the engine. Finishing the activity shuts the engine
 * down, and a later launch in the same process bootstraps it again.
 */
package com.ralvolor.escapethetitanic

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun launchBootstrapsEngineReleasesIconAndShowsGameSurface() {
        val activity = launchMain().get()
        val log = EngineLog.all()
        // The last matching line is taken because the log file can hold lines from earlier
        // launches in the same run.
        assertEquals("nativeSetLanguageTag ${Locale.getDefault().toLanguageTag()}", log.last { it.startsWith("nativeSetLanguageTag") })
        assertEquals("nativeSetAppVersion 1.0", log.last { it.startsWith("nativeSetAppVersion") })
        val boot = log.last { it.startsWith("nativeBootstrap") }
        assertEquals(
            "nativeBootstrap ${app.filesDir.absolutePath} ${app.cacheDir.absolutePath} ${app.obbDir?.absolutePath} " +
                "${app.getExternalFilesDir(null)?.absolutePath} ${app.packageCodePath}",
            boot,
        )
        assertTrue(NativeBridge.isReady())
        assertTrue(File(app.filesDir, "icon.png").length() > 0)
        val surface = activity.findViewById<android.view.View>(R.id.game_surface)
        assertTrue(surface is EscapeTitanicSurfaceView)
    }

    @Test
    fun lifecycleReachesEngineAndFinishingShutsItDown() {
        val controller = launchMain()
        EngineLog.mark()
        controller.pause()
        assertEquals(listOf("nativeOnPause"), EngineLog.since())
        controller.resume()
        // Index 0 is still the nativeOnPause from before, because the mark was set ahead of
        // pause().
        assertEquals("nativeOnResume", EngineLog.since()[1])
        EngineLog.mark()
        controller.get().finish()
        // finish() makes isFinishing true, so onDestroy shuts the engine down after the pause.
        controller.pause().stop().destroy()
        assertEquals(listOf("nativeOnPause", "nativeShutdown"), EngineLog.since())
        assertFalse(NativeBridge.isReady())
        // The bridges lost the activity: an alert finishes at once with -1.
        assertFalse(DialogBridge.showAlert(7, "t", "m", arrayOf("ok")))
        assertEquals("nativeOnDialogFinished 7 -1", EngineLog.since().last())
        // A new activity in the same process bootstraps the engine again.
        launchMain()
        assertTrue(NativeBridge.isReady())
        assertTrue(EngineLog.since().any { it.startsWith("nativeBootstrap ") })
    }
}
