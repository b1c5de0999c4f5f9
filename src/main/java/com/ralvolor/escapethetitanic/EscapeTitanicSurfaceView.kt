/*
 * Hosts the game's OpenGL ES 2.0 surface and relays touch, key and safe-area inset input to
 * NativeBridge. Input handlers run on the UI thread and read what they need there. They then hand
 * the native call to the GL thread with queueEvent, so the engine is fed from the thread that
 * drives frames. The private NativeRenderer owns the surface lifecycle: it waits for a non-zero
 * size and NativeBridge.isReady(), calls initSurface, and only then calls step on each frame.
 * surfaceDestroyed queues a reset of that state, so a recreated surface goes through
 * initialisation again.
 */
package com.ralvolor.escapethetitanic

import android.content.Context
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class EscapeTitanicSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : GLSurfaceView(context, attrs) {

    /**
     * Kept as a field, not only passed to setRenderer, so surfaceDestroyed can queue
     * onSurfaceDestroyed on the same instance.
     */
    private val nativeRenderer = NativeRenderer()

    init {
        // Must come before setRenderer, because GLSurfaceView rejects a client-version change once
        // a renderer is set.
        setEGLContextClientVersion(2)
        // Keep the EGL context alive across pause/resume.
        preserveEGLContextOnPause = true
        // Place the surface above the window.
        setZOrderOnTop(true)
        setRenderer(nativeRenderer)
        // Frames run without pause, so onDrawFrame also acts as the retry loop for surface
        // initialisation.
        renderMode = RENDERMODE_CONTINUOUSLY
        // Focus is needed for onKeyDown and onKeyUp to receive hardware key events.
        isFocusable = true
        isFocusableInTouchMode = true
        requestFocus()

        // Report the safe-area insets (display cutout and navigation bars) to
        // the engine on the GL thread.
        ViewCompat.setOnApplyWindowInsetsListener(this) { _, windowInsets ->
            val cutout = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout())
            val bars = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
            // Left, right and bottom take the larger of the cutout and navigation-bar insets,
            // while top uses only the cutout. For example, cutout (80,0,0,0) with navigation bar
            // (0,0,0,48) gives [80,0,0,48].
            val left = maxOf(cutout.left, bars.left)
            val top = cutout.top
            val right = maxOf(cutout.right, bars.right)
            val bottom = maxOf(cutout.bottom, bars.bottom)
            Log.i(TAG, "safe insets [$left,$top,$right,$bottom] (cutout $cutout, nav $bars)")
            // setSafeInsets drops the values while the engine is not ready, so insets applied
            // before bootstrap do not reach native until the next inset pass.
            queueEvent {
                NativeBridge.setSafeInsets(left, top, right, bottom)
            }
            // Returned unconsumed, so the same insets still reach the rest of the view hierarchy.
            windowInsets
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Reset the renderer's surface state on the GL thread, which runs the event before it
        // lets the surface go.
        queueEvent { nativeRenderer.onSurfaceDestroyed() }
        super.surfaceDestroyed(holder)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The native engine must be initialised before any input is forwarded;
        // return false so the event propagates if it is not ready yet.
        if (!NativeBridge.isReady()) return false

        // DOWN/UP and POINTER_DOWN/UP concern only the pointer at actionIndex, while MOVE and
        // CANCEL carry every active pointer, so those two loop over all indices. Each pointer is
        // sent with the masked action, e.g. ACTION_POINTER_DOWN for a second finger at index 1.
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP -> {
                dispatchPointerForIndex(event.actionMasked, event.actionIndex, event)
                if (event.actionMasked == MotionEvent.ACTION_UP) {
                    // Only the final UP of a gesture counts as a click, so click listeners and
                    // accessibility still see one click per gesture.
                    performClick()
                }
                true
            }
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> {
                dispatchPointerForIndex(event.actionMasked, event.actionIndex, event)
                true
            }
            MotionEvent.ACTION_MOVE -> {
                for (index in 0 until event.pointerCount) {
                    dispatchPointerForIndex(MotionEvent.ACTION_MOVE, index, event)
                }
                true
            }
            MotionEvent.ACTION_CANCEL -> {
                for (index in 0 until event.pointerCount) {
                    dispatchPointerForIndex(MotionEvent.ACTION_CANCEL, index, event)
                }
                true
            }
            else -> super.onTouchEvent(event)
        }
    }

    /**
     * Delegates unchanged; onTouchEvent calls it on each final ACTION_UP.
     */
    override fun performClick(): Boolean {
        return super.performClick()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The key is consumed once the engine is ready; before that it falls through to the
        // default handling.
        return dispatchKeyEventToNative(keyCode, true) || super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return dispatchKeyEventToNative(keyCode, false) || super.onKeyUp(keyCode, event)
    }

    private fun dispatchPointerForIndex(action: Int, index: Int, event: MotionEvent) {
        // Indices outside the event's pointer range are ignored.
        if (index < 0 || index >= event.pointerCount) {
            return
        }
        // Id, coordinates and pressure are copied now on the UI thread, because the queued lambda
        // runs later and must not read the MotionEvent after onTouchEvent returns.
        val pointerId = event.getPointerId(index)
        val x = event.getX(index)
        val y = event.getY(index)
        val pressure = event.getPressure(index)
        Log.i(
            "AudioTest",
            "[TOUCH_PIPELINE][JAVA] action=$action pointer=$pointerId index=$index " +
                "count=${event.pointerCount} x=$x y=$y pressure=$pressure view=${this.width}x${this.height}"
        )
        queueEvent {
            NativeBridge.submitPointerEvent(pointerId, action, x, y, pressure)
        }
    }

    /**
     * Returns true (consumed) as soon as the event is queued; submitKeyEvent checks readiness
     * again on the GL thread, so a shutdown in between drops the key.
     */
    private fun dispatchKeyEventToNative(keyCode: Int, isDown: Boolean): Boolean {
        if (!NativeBridge.isReady()) return false
        queueEvent {
            NativeBridge.submitKeyEvent(keyCode, isDown)
        }
        return true
    }

    /**
     * All fields are touched only on the GL thread, because the Renderer callbacks run there and
     * onSurfaceDestroyed is reached only through queueEvent.
     */
    private class NativeRenderer : Renderer {
        /**
         * pendingSurfaceInit means initSurface still has to be called for the current size, and
         * surfaceReady means it succeeded. The two logged flags limit each waiting message to one
         * line per wait.
         */
        private var pendingSurfaceInit = false
        private var surfaceWidth = 0
        private var surfaceHeight = 0
        private var surfaceReady = false
        private var frameCount = 0
        private var loggedAwaitingNative = false
        private var loggedAwaitingSurface = false

        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            Log.i(TAG, "Renderer.onSurfaceCreated thread=${Thread.currentThread().name}")
            // Notify native that a fresh GL context exists.
            NativeBridge.onGlContextCreated()
            // A new context invalidates any earlier native surface, so all state is reset and
            // initialisation is requested again.
            surfaceReady = false
            pendingSurfaceInit = true
            surfaceWidth = 0
            surfaceHeight = 0
            frameCount = 0
            loggedAwaitingSurface = false
            loggedAwaitingNative = false
        }

        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
            surfaceWidth = width
            surfaceHeight = height
            Log.i(
                TAG,
                "Renderer.onSurfaceChanged ${width}x$height surfaceReady=$surfaceReady pending=$pendingSurfaceInit nativeReady=${NativeBridge.isReady()}"
            )
            // Before the first successful init, the new size is tried at once; if that fails,
            // onDrawFrame keeps retrying.
            if (!surfaceReady) {
                pendingSurfaceInit = true
                attemptSurfaceInit()
                return
            }
            // With the engine not ready, the size is only stored and init is marked pending
            // instead of resizing.
            if (!NativeBridge.isReady()) {
                pendingSurfaceInit = true
                return
            }
            Log.i(TAG, "Renderer resizing native surface to ${width}x$height")
            // Already initialised, so only the size changes, e.g. 1080x2400 to 2400x1080 on
            // rotation.
            NativeBridge.resizeSurface(width, height)
        }

        override fun onDrawFrame(gl: GL10?) {
            frameCount++
            if (!surfaceReady && !attemptSurfaceInit()) {
                if (!loggedAwaitingSurface) {
                    Log.w(
                        TAG,
                        "Renderer.onDrawFrame[$frameCount] waiting for surface init surface=${surfaceWidth}x${surfaceHeight} pending=$pendingSurfaceInit nativeReady=${NativeBridge.isReady()}"
                    )
                    loggedAwaitingSurface = true
                }
                return
            }
            loggedAwaitingSurface = false
            if (!NativeBridge.isReady()) {
                if (!loggedAwaitingNative) {
                    Log.w(TAG, "Renderer.onDrawFrame[$frameCount] native runtime not ready")
                    loggedAwaitingNative = true
                }
                return
            }
            loggedAwaitingNative = false
            // Verbose log for frames 1 to 5 and then every 120th frame (120, 240, ...).
            if (frameCount <= 5 || frameCount % 120 == 0) {
                Log.v(
                    TAG,
                    "Renderer.onDrawFrame[$frameCount] drawing surface=${surfaceWidth}x${surfaceHeight} initialized=$surfaceReady"
                )
            }
            // The boolean returned by step is not used.
            NativeBridge.step()
        }

        /**
         * Clears size and pending state, so nothing is initialised again until onSurfaceChanged
         * reports a new size.
         */
        fun onSurfaceDestroyed() {
            surfaceReady = false
            pendingSurfaceInit = false
            surfaceWidth = 0
            surfaceHeight = 0
        }

        private fun attemptSurfaceInit(): Boolean {
            // With nothing pending, the current state is reported, which is true after a
            // successful init.
            if (!pendingSurfaceInit) {
                return surfaceReady
            }
            // A zero size, as left by onSurfaceDestroyed, or an engine not yet bootstrapped defers
            // the attempt. Pending stays set, so the next frame tries again.
            if (surfaceWidth <= 0 || surfaceHeight <= 0 || !NativeBridge.isReady()) {
                Log.d(
                    TAG,
                    "Renderer.attemptSurfaceInit skipped width=$surfaceWidth height=$surfaceHeight nativeReady=${NativeBridge.isReady()}"
                )
                return false
            }
            val result = NativeBridge.initSurface(surfaceWidth, surfaceHeight)
            // Success clears pending; failure keeps it set, so initSurface is retried on every
            // frame until it returns true.
            surfaceReady = result
            pendingSurfaceInit = !result
            if (!result) {
                Log.e(TAG, "Unable to initialize native surface (${surfaceWidth}x$surfaceHeight)")
            } else {
                Log.i(
                    TAG,
                    "Renderer.attemptSurfaceInit complete surface=${surfaceWidth}x$surfaceHeight"
                )
            }
            return result
        }
    }

    companion object {
        private const val TAG = "EscapeTitanicView"
    }
}
