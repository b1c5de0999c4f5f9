/*
 * Exercises EscapeTitanicSurfaceView and tilt input after launching Main. The GL renderer, read by
 * reflection, is driven by hand. Touch and key events go straight to the view, insets are
 * dispatched to it, and sensor events go through the shadow SensorManager. Input, renderer steps
 * and QA calls reach the engine only while NativeBridge is ready. The tests switch state with
 * shutdown() and initialize(), then compare the lines logged after a mark.
 */
package com.ralvolor.escapethetitanic

import android.graphics.Insets
import android.hardware.Sensor
import android.hardware.SensorManager
import android.opengl.GLSurfaceView
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.MotionEvent.PointerCoords
import android.view.MotionEvent.PointerProperties
import android.view.Surface
import android.view.WindowInsets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class SurfaceTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun view(a: Main = launchMain().get()) = a.findViewById<EscapeTitanicSurfaceView>(R.id.game_surface)!!

    /**
     * Reads the view's private nativeRenderer field, so the GL callbacks can be called on the test
     * thread.
     */
    private fun renderer(v: EscapeTitanicSurfaceView) = EscapeTitanicSurfaceView::class.java
        .getDeclaredField("nativeRenderer").apply { isAccessible = true }.get(v) as GLSurfaceView.Renderer

    /**
     * Keeps only lines whose call name is one of those given, ignoring any other engine calls.
     */
    private fun log(vararg names: String) = EngineLog.since().filter { it.split(" ")[0] in names }

    // pointers: id, x, y, pressure
    private fun ev(action: Int, vararg p: FloatArray): MotionEvent = MotionEvent.obtain(
        0, 0, action, p.size,
        p.map { PointerProperties().apply { id = it[0].toInt() } }.toTypedArray(),
        p.map { PointerCoords().apply { x = it[1]; y = it[2]; pressure = it[3] } }.toTypedArray(),
        0, 0, 1f, 1f, 0, 0, 0, 0,
    )

    @Test
    fun rendererInitsOnceReadyResizesStepsAndResetsOnDestroy() {
        val v = view()
        val r = renderer(v)
        EngineLog.mark()
        r.onSurfaceCreated(null, null)
        // The engine shuts down after the context exists, so the next size is only remembered and
        // the frame after it logs nothing.
        NativeBridge.shutdown()
        r.onSurfaceChanged(null, 640, 480)
        r.onDrawFrame(null)
        NativeBridge.initialize(app)
        // The first frame once the engine is ready runs init with the remembered 640 x 480, then
        // steps.
        r.onDrawFrame(null)
        // After init, a new size is a resize rather than a second init.
        r.onSurfaceChanged(null, 800, 600)
        r.onDrawFrame(null)
        v.surfaceDestroyed(v.holder)
        // Waits until the GL queue has run past surfaceDestroyed, so the reset is in place before
        // the next frame.
        java.util.concurrent.CountDownLatch(1).also { l -> v.queueEvent { l.countDown() } }.await()
        // This frame logs nothing, because the reset left no size.
        r.onDrawFrame(null)
        r.onSurfaceCreated(null, null)
        // After the reset, the first size under a new context is an init again.
        r.onSurfaceChanged(null, 320, 200)
        val n = arrayOf("nativeOnGlContextCreated", "nativeInit", "nativeResize", "nativeStep")
        assertEquals(
            listOf(n[0], "nativeInit 640 480", n[3], "nativeResize 800 600", n[3], n[0], "nativeInit 320 200"),
            log(*n),
        )
    }

    @Test
    fun touchSendsChangedPointerOrAllOnMove() {
        val v = view()
        EngineLog.mark()
        val a = floatArrayOf(3f, 10f, 20f, 0.5f)
        val b = floatArrayOf(7f, 30f, 40f, 0.25f)
        // Pointer index 1 is shifted into the action bits, so the pointer-down applies to b.
        val shift = MotionEvent.ACTION_POINTER_INDEX_SHIFT
        for (e in listOf(
            ev(MotionEvent.ACTION_DOWN, a),
            ev(MotionEvent.ACTION_POINTER_DOWN or (1 shl shift), a, b),
            ev(MotionEvent.ACTION_MOVE, a, b),
            ev(MotionEvent.ACTION_POINTER_UP, a, b),
            ev(MotionEvent.ACTION_UP, b),
        )) assertTrue(v.onTouchEvent(e))
        val p = "nativeSubmitPointerEvent"
        // Each line is the pointer id, the action code, x, y and the pressure, using the framework
        // codes (down 0, up 1, move 2, pointer down 5, pointer up 6). A pointer action sends only
        // the pointer it names, and a move sends every pointer.
        assertEquals(
            listOf("$p 3 0 10 20 0.5", "$p 7 5 30 40 0.25", "$p 3 2 10 20 0.5", "$p 7 2 30 40 0.25",
                "$p 3 6 10 20 0.5", "$p 7 1 30 40 0.25"),
            EngineLog.await(p, 6),
        )
    }

    @Test
    fun keysReachEngine() {
        val v = view()
        EngineLog.mark()
        assertTrue(v.onKeyDown(KeyEvent.KEYCODE_A, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)))
        assertTrue(v.onKeyUp(KeyEvent.KEYCODE_A, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)))
        val k = "nativeSubmitKeyEvent"
        // KEYCODE_A is 29, and the flag is true for down and false for up.
        assertEquals(listOf("$k 29 true", "$k 29 false"), EngineLog.await(k, 2))
    }

    @Test
    fun safeInsetsTakeLargerSideAndCutoutTop() {
        val v = view()
        EngineLog.mark()
        v.dispatchApplyWindowInsets(
            WindowInsets.Builder()
                .setInsets(WindowInsets.Type.displayCutout(), Insets.of(30, 80, 5, 20))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(10, 100, 40, 60))
                .build(),
        )
        // Each side takes the larger of the cutout and the navigation bar: left max(30, 10) = 30,
        // right max(5, 40) = 40, bottom max(20, 60) = 60. The top comes from the cutout alone, so
        // it is 80, not 100.
        EngineLog.await("nativeSetSafeInsets 30 80 40 60")
    }

    @Test
    fun tiltPrefersGravityRemapsRotationAndFallsBack() {
        val sm = shadowOf(app.getSystemService(SensorManager::class.java))
        val grav = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY)
        val acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sm.addSensor(grav)
        sm.addSensor(acc)
        val c = launchMain()
        // With both sensors present, only gravity gets a listener.
        assertTrue(sm.hasListener(sm.listeners.single(), grav))
        EngineLog.mark()
        val e = SensorEventBuilder.newBuilder().setSensor(grav).setValues(floatArrayOf(1f, 2f, 9.80665f)).build()
        sm.sendSensorEventToListeners(e)
        // The same tilt of the screen, with the device turned a quarter counter-clockwise.
        shadowOf(c.get().windowManager.defaultDisplay).setRotation(Surface.ROTATION_90)
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(grav).setValues(floatArrayOf(2f, -1f, 9.80665f)).build())
        val t = "nativeSubmitAccelerometer"
        // Values are scaled to thousandths of standard gravity: 1 / 9.80665 × 1000 ≈ 101.972, and
        // 9.80665 gives 1000. At ROTATION_90, (2, -1) is remapped as x' = -y, y' = x into (1, 2),
        // giving the same line.
        assertEquals(listOf("$t 101.972 203.943 1000 true", "$t 101.972 203.943 1000 true"), log(t))
        c.pause()
        // Pausing unregisters the listener.
        assertTrue(sm.listeners.isEmpty())
        sm.removeSensor(grav)
        launchMain()
        // Without a gravity sensor, the accelerometer is used.
        assertTrue(sm.hasListener(sm.listeners.single(), acc))
        sm.removeSensor(acc)
        EngineLog.mark()
        launchMain()
        // With neither sensor, launching sends a single zero reading with false.
        assertEquals(listOf("$t 0 0 0 false"), log(t))
    }

    @Test
    fun qaCallsReachEngine() {
        EngineLog.mark()
        NativeBridge.qaLoadLevel(12)
        // "ask", "end" and "toggle" map to 1, 2 and 3, and any other string maps to 0.
        for (s in listOf("ask", "end", "toggle", "x")) NativeBridge.qaNotify(s)
        assertEquals(
            listOf("nativeQaLoadLevel 12", "nativeQaNotify 1", "nativeQaNotify 2", "nativeQaNotify 3", "nativeQaNotify 0"),
            EngineLog.since(),
        )
    }

    @Test
    fun inputAndQaDroppedBeforeBootstrap() {
        val v = view()
        NativeBridge.shutdown()
        EngineLog.mark()
        // Before bootstrap, touch and key events return false and log nothing, and the QA calls
        // are dropped.
        assertFalse(v.onTouchEvent(ev(MotionEvent.ACTION_DOWN, floatArrayOf(0f, 1f, 1f, 1f))))
        assertFalse(v.onKeyDown(KeyEvent.KEYCODE_A, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)))
        NativeBridge.qaLoadLevel(1)
        NativeBridge.qaNotify("ask")
        assertEquals(emptyList<String>(), EngineLog.since())
    }
}
