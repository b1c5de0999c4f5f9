/*
 * Loads the game_shared library and wraps its JNI functions in a process-wide singleton.
 * initialize loads the library, pushes locale and app version, and runs the native bootstrap once;
 * bootstrapCompleted then gates the other calls. Input, inset and lifecycle calls return silently
 * when the engine is not ready, while surface and step calls throw. shutdown clears the flag, so
 * both kinds stop again. onGlContextCreated needs only the loaded library.
 */
package com.ralvolor.escapethetitanic

import android.app.Application
import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

object NativeBridge {
    private const val TAG = "EscapeTitanicNative"
    /**
     * libraryLoaded records that loadLibrary succeeded; bootstrapCompleted is true only between a
     * successful bootstrap and shutdown.
     */
    private val libraryLoaded = AtomicBoolean(false)
    private val bootstrapCompleted = AtomicBoolean(false)

    fun initialize(application: Application) {
        ensureLibraryLoaded()
        // Fast path without the lock; the check is repeated inside synchronized so concurrent
        // callers bootstrap only once.
        if (bootstrapCompleted.get()) {
            return
        }

        synchronized(this) {
            if (bootstrapCompleted.get()) {
                return
            }

            val context = application.applicationContext
            // Internal directories fall back to empty strings, while the OBB and external
            // directories may be passed as null.
            val filesDir = context.filesDir?.absolutePath.orEmpty()
            val cacheDir = context.cacheDir?.absolutePath.orEmpty()
            val obbDir = application.obbDir?.absolutePath
            val externalFilesDir = context.getExternalFilesDir(null)?.absolutePath
            val apkPath = context.packageCodePath
            val success = try {
                // Push device locale to native before bootstrap.
                nativeSetLanguageTag(Locale.getDefault().toLanguageTag())
                
                // Push app version to native.
                val versionName = try {
                    context.packageManager.getPackageInfo(context.packageName, 0).versionName
                } catch (e: Exception) {
                    null
                }
                // A missing or empty version name is skipped rather than sent.
                if (!versionName.isNullOrEmpty()) {
                    nativeSetAppVersion(versionName)
                }
                
                nativeBootstrap(context, context.assets, filesDir, cacheDir, obbDir, externalFilesDir, apkPath)
            } catch (error: UnsatisfiedLinkError) {
                // Only UnsatisfiedLinkError is caught here; the flag stays false and the error is
                // rethrown, so a later initialize can try again.
                bootstrapCompleted.set(false)
                Log.e(TAG, "nativeBootstrap is missing in the native library", error)
                throw error
            }

            // A false result throws IllegalStateException from inside the lock, leaving
            // bootstrapCompleted false so a later call retries.
            if (!success) {
                error("Native bootstrap failed")
            }

            bootstrapCompleted.set(true)
            Log.i(TAG, "Native runtime bootstrap complete")
        }
    }

    private external fun nativeBootstrap(
        context: Context,
        assetManager: AssetManager,
        filesDir: String,
        cacheDir: String,
        obbDir: String?,
        externalFilesDir: String?,
        apkPath: String
    ): Boolean

    private external fun nativeSetLanguageTag(languageTag: String)

    private external fun nativeSetAppVersion(version: String)

    fun isReady(): Boolean = bootstrapCompleted.get()

    fun initSurface(width: Int, height: Int): Boolean {
        ensureInitialized()
        Log.i(TAG, "NativeBridge.initSurface request ${width}x$height thread=${Thread.currentThread().name}")
        val result = nativeInit(width, height)
        Log.i(TAG, "NativeBridge.initSurface result=$result surface=${width}x$height")
        return result
    }

    fun resizeSurface(width: Int, height: Int) {
        ensureInitialized()
        Log.i(TAG, "NativeBridge.resizeSurface ${width}x$height thread=${Thread.currentThread().name}")
        nativeResize(width, height)
    }

    fun step(): Boolean {
        ensureInitialized()
        return nativeStep()
    }

    /**
     * Pause and resume are skipped silently before bootstrap or after shutdown.
     */
    fun onPause() {
        if (isReady()) {
            nativeOnPause()
        }
    }

    fun onResume() {
        if (isReady()) {
            nativeOnResume()
        }
    }

    fun shutdown() {
        // compareAndSet makes nativeShutdown run once per completed bootstrap, even with
        // concurrent callers; isReady is false afterwards.
        if (bootstrapCompleted.compareAndSet(true, false)) {
            nativeShutdown()
        }
    }

    fun submitPointerEvent(pointerId: Int, action: Int, x: Float, y: Float, pressure: Float) {
        if (!isReady()) return
        nativeSubmitPointerEvent(pointerId, action, x, y, pressure)
    }

    private external fun nativeSubmitPointerEvent(pointerId: Int, action: Int, x: Float, y: Float, pressure: Float)

    fun setSafeInsets(left: Int, top: Int, right: Int, bottom: Int) {
        if (!isReady()) return
        nativeSetSafeInsets(left, top, right, bottom)
    }

    private external fun nativeSetSafeInsets(left: Int, top: Int, right: Int, bottom: Int)

    /** Notifies the native engine that a fresh GL context was created. */
    fun onGlContextCreated() {
        // Gated on the loaded library, not on bootstrap, so it can run from onSurfaceCreated
        // before bootstrap has finished.
        if (!libraryLoaded.get()) return
        nativeOnGlContextCreated()
    }

    fun qaLoadLevel(level: Int) {
        if (!isReady()) return
        nativeQaLoadLevel(level)
    }

    fun qaNotify(step: String) {
        if (!isReady()) return
        // Maps step names to integer codes: end to 2, ask to 1, toggle to 3, and any other string
        // to 0.
        val code = when (step) {
            "end" -> 2
            "ask" -> 1
            "toggle" -> 3
            else -> 0
        }
        nativeQaNotify(code)
    }

    fun submitKeyEvent(keyCode: Int, isDown: Boolean) {
        if (!isReady()) return
        nativeSubmitKeyEvent(keyCode, isDown)
    }

    /**
     * Pushes an accelerometer reading (milli-g, adjusted for display rotation)
     * to the native engine. [available] is false when no sensor exists.
     */
    fun submitAccelerometer(x: Float, y: Float, z: Float, available: Boolean) {
        if (!isReady()) return
        nativeSubmitAccelerometer(x, y, z, available)
    }

    private external fun nativeSubmitAccelerometer(x: Float, y: Float, z: Float, available: Boolean)

    private external fun nativeSubmitKeyEvent(keyCode: Int, isDown: Boolean)

    private external fun nativeQaLoadLevel(level: Int)

    private external fun nativeQaNotify(step: Int)

    private external fun nativeOnGlContextCreated()

    private fun ensureLibraryLoaded() {
        // compareAndSet lets only the first caller load the library; on failure the flag is reset
        // so a later call can retry, and the error is rethrown.
        if (libraryLoaded.compareAndSet(false, true)) {
            try {
                System.loadLibrary("game_shared")
                Log.i(TAG, "Loaded game_shared native library")
            } catch (error: UnsatisfiedLinkError) {
                libraryLoaded.set(false)
                Log.e(TAG, "Unable to load game_shared", error)
                throw error
            }
        }
    }

    private fun ensureInitialized() {
        // Throws IllegalStateException when bootstrap has not completed or shutdown has already
        // run.
        if (!isReady()) {
            error("NativeBridge.initialize must be called before using the engine.")
        }
    }

    private external fun nativeInit(width: Int, height: Int): Boolean
    private external fun nativeResize(width: Int, height: Int)
    private external fun nativeStep(): Boolean
    private external fun nativeOnPause()
    private external fun nativeOnResume()
    private external fun nativeShutdown()
}
