/*
 * Sets up process-wide state at application start: it records the instance for getInstance,
 * creates the notification channel, then loads and bootstraps the native engine. getInstance must
 * not be called before onCreate has run.
 */
package com.ralvolor.escapethetitanic

import android.app.Application
import android.util.Log

class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        // The channel exists before any push can arrive.
        NotifyBridge.createChannel(this)
        NativeBridge.initialize(this)
        Log.i(TAG, "MainApplication initialized native runtime")
    }

    companion object {
        private const val TAG = "EscapeTitanicApp"
        private lateinit var instance: MainApplication

        fun getInstance(): MainApplication = instance

        /** Returns the NativeBridge object. */
        fun getNative(): NativeBridge = NativeBridge
    }
}
