/*
 * Wraps Android audio focus for game playback. requestFocus asks for permanent focus and
 * abandonFocus releases it, using the request-object API on Android O and newer and the deprecated
 * listener API below that. The helper registers itself as the focus listener, so system focus
 * changes arrive at onAudioFocusChange and are turned into three engine callbacks: duck, lost or
 * gained. On O and newer, the request built by requestFocus is kept so that abandonFocus can
 * release that same request; on that path abandonFocus does nothing if requestFocus never ran.
 */
package com.ralvolor.escapethetitanic.audio

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.util.Log

/**
 * Centralizes Android audio-focus bookkeeping for the audio engine.
 */
internal class AudioFocusHelper(
    private val audioManager: AudioManager,
    private val callbacks: Callbacks,
) : AudioManager.OnAudioFocusChangeListener {
    /**
     * Route audio-focus notifications back to the owning engine.
     */
    interface Callbacks {
        /** Called when the system requests that audible output should duck. */
        fun onAudioFocusDuckRequested()

        /** Called when focus has been lost, either transiently or permanently. */
        fun onAudioFocusLost()

        /** Called when focus has been restored and gameplay can resume. */
        fun onAudioFocusGained()
    }

    /**
     * Holds the request from the latest requestFocus on O and newer; it stays null on older
     * versions.
     */
    private var focusRequest: AudioFocusRequest? = null

    /**
     * Request focus for game playback.
     */
    fun requestFocus(): Boolean {
        val result: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val request =
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build(),
                    )
                    .setOnAudioFocusChangeListener(this)
                    .build()
            // Stored before the request is made, so abandonFocus can release it even when the
            // system denies it.
            focusRequest = request
            result = audioManager.requestAudioFocus(request)
        } else {
            @Suppress("DEPRECATION")
            result =
                audioManager.requestAudioFocus(
                    this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN,
                )
        }

        // Only an immediate grant counts; any other result, including a delayed grant, returns
        // false and logs the code.
        val accepted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (!accepted) {
            Log.w("EscapeTitanicAudio", "Audio focus request denied: $result")
        }
        return accepted
    }

    /**
     * Release any currently held focus request.
     */
    fun abandonFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
            // Cleared so that a second abandonFocus call makes no further system call.
            focusRequest = null
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(this)
        }
    }

    override fun onAudioFocusChange(focusChange: Int) {
        Log.d("EscapeTitanicAudio", "Audio focus changed: $focusChange")
        when (focusChange) {
            // Transient and permanent loss both map to the same callback, so the engine cannot
            // tell them apart.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS -> callbacks.onAudioFocusLost()

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                callbacks.onAudioFocusDuckRequested()
            }

            // Every gain variant reports the same gained callback, including gains that allow
            // ducking.
            AudioManager.AUDIOFOCUS_GAIN,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
            -> callbacks.onAudioFocusGained()

            else -> Log.v("EscapeTitanicAudio", "Unhandled focus state: $focusChange")
        }
    }
}
