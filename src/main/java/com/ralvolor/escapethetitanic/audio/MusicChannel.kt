/*
 * Wraps one MediaPlayer behind a lock and tracks whether a track is prepared, plus two separate
 * pause reasons: app lifecycle and audio focus. Each resume path restarts only what its own pause
 * stopped. Until loadFromFile succeeds, play, pause, resume and stop return false. setLooping and
 * setVolume instead store their targets, which the next load applies. The gain actually sent to
 * the player is the stored left/right volume times a focus duck multiplier, each clamped to 0..1.
 * When a non-looping track finishes, it is rewound and its channel index is reported through the
 * callback outside the lock.
 */
package com.ralvolor.escapethetitanic.audio

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import java.io.File

internal class MusicChannel(
    private val index: Int,
    private val audioAttributes: AudioAttributes,
    private val completionCallback: (Int) -> Unit,
) {
    /**
     * Guards every field and every mediaPlayer call, including the ones made from the completion
     * listener.
     */
    private val lock = Any()
    private val mediaPlayer = MediaPlayer()
    /**
     * Kept in a field so configurePlayerLocked can attach the same listener again after each
     * reset.
     */
    private val completionListener = MediaPlayer.OnCompletionListener { onPlaybackComplete() }

    /**
     * True only after a successful load; it gates play, pause, resume, stop and applying looping
     * or volume to the player.
     */
    private var prepared = false
    /**
     * Set when onAppPause paused playback (or inherited from a focus pause), so onAppResume knows
     * to restart.
     */
    private var pausedForLifecycle = false
    /**
     * Set only when onAudioFocusLost actually paused a playing track, so a focus gain does not
     * start a track that was idle.
     */
    private var pausedForFocusLoss = false
    private var targetLooping = false
    private var currentSourcePath: String? = null
    private var leftVolume = 1.0f
    private var rightVolume = 1.0f
    /**
     * 1.0 means not ducked; a duck request lowers it to FOCUS_DUCK_MULTIPLIER, and any focus loss
     * or gain puts it back to 1.0.
     */
    private var focusDuckMultiplier = 1.0f

    init {
        synchronized(lock) {
            configurePlayerLocked()
        }
    }

    fun loadFromFile(filePath: String): Boolean {
        val source = File(filePath)
        // Checked before taking the lock, so a missing file returns false without resetting the
        // player or the track already loaded.
        if (!source.exists() || !source.isFile) {
            Log.w("EscapeTitanicAudio", "MusicChannel $index unable to read file $filePath")
            return false
        }

        synchronized(lock) {
            return try {
                // Returns the player to idle so setDataSource is legal, and reapplies attributes
                // and listener before prepare.
                resetPlayerLocked()
                mediaPlayer.setDataSource(source.absolutePath)
                // Synchronous prepare, so the caller's thread and the lock are held until decoding
                // setup finishes.
                mediaPlayer.prepare()
                applyLoopingLocked()
                // A newly loaded track always starts unducked, whatever ducking was in effect
                // before.
                focusDuckMultiplier = 1.0f
                applyVolumeLocked()
                prepared = true
                pausedForLifecycle = false
                pausedForFocusLoss = false
                currentSourcePath = source.absolutePath
                true
            } catch (error: Throwable) {
                // The player was already reset, so after a failure the previous track is gone too
                // and the channel stays unprepared.
                prepared = false
                currentSourcePath = null
                Log.e("EscapeTitanicAudio", "Failed to load music channel $index from ${source.absolutePath}", error)
                false
            }
        }
    }

    fun unload(): Boolean {
        synchronized(lock) {
            // State is cleared before the reset, so even when the reset throws the channel reports
            // unprepared and returns false.
            prepared = false
            pausedForLifecycle = false
            pausedForFocusLoss = false
            focusDuckMultiplier = 1.0f
            currentSourcePath = null
            try {
                resetPlayerLocked()
            } catch (error: Throwable) {
                Log.w("EscapeTitanicAudio", "Failed to reset MediaPlayer for channel $index", error)
                return false
            }
            return true
        }
    }

    fun playFromBeginning(): Boolean {
        synchronized(lock) {
            if (!prepared) {
                Log.v("EscapeTitanicAudio", "playFromBeginning ignored for channel $index (not prepared)")
                return false
            }
            return try {
                // Seeking first makes play restart from zero whether the track was playing, paused
                // or finished.
                mediaPlayer.seekTo(0)
                mediaPlayer.start()
                pausedForLifecycle = false
                pausedForFocusLoss = false
                true
            } catch (error: IllegalStateException) {
                Log.w("EscapeTitanicAudio", "MediaPlayer play failed for channel $index", error)
                false
            }
        }
    }

    fun pausePlayback(): Boolean {
        synchronized(lock) {
            if (!prepared) return false
            return try {
                if (mediaPlayer.isPlaying) {
                    mediaPlayer.pause()
                }
                // A caller's pause clears both flags, so a later app resume or focus gain will not
                // restart a track the caller paused.
                pausedForLifecycle = false
                pausedForFocusLoss = false
                true
            } catch (error: IllegalStateException) {
                Log.w("EscapeTitanicAudio", "MediaPlayer pause failed for channel $index", error)
                false
            }
        }
    }

    fun resumePlayback(): Boolean {
        synchronized(lock) {
            if (!prepared) return false
            return try {
                // Continues from the current position; after a non-looping completion that is
                // zero, because onPlaybackComplete rewound it.
                mediaPlayer.start()
                pausedForLifecycle = false
                pausedForFocusLoss = false
                true
            } catch (error: IllegalStateException) {
                Log.w("EscapeTitanicAudio", "MediaPlayer resume failed for channel $index", error)
                false
            }
        }
    }

    fun stopPlayback(): Boolean {
        synchronized(lock) {
            if (!prepared) return false
            return try {
                if (mediaPlayer.isPlaying) {
                    mediaPlayer.pause()
                }
                // Pause plus seek instead of MediaPlayer.stop, so the player stays prepared and
                // can play again without another prepare.
                mediaPlayer.seekTo(0)
                pausedForLifecycle = false
                pausedForFocusLoss = false
                true
            } catch (error: IllegalStateException) {
                Log.w("EscapeTitanicAudio", "MediaPlayer stop failed for channel $index", error)
                false
            }
        }
    }

    fun setLooping(looping: Boolean): Boolean {
        synchronized(lock) {
            targetLooping = looping
            // Stored for applyLoopingLocked at the next load; reported as success because nothing
            // can fail yet.
            if (!prepared) return true
            return try {
                mediaPlayer.isLooping = looping
                true
            } catch (error: IllegalStateException) {
                Log.w("EscapeTitanicAudio", "MediaPlayer setLooping failed for channel $index", error)
                false
            }
        }
    }

    fun setVolume(left: Float, right: Float): Boolean {
        synchronized(lock) {
            // Out-of-range values are clamped, e.g. 1.5 becomes 1.0 and -0.2 becomes 0.0.
            leftVolume = left.clampVolume()
            rightVolume = right.clampVolume()
            if (!prepared) return true
            return applyVolumeLocked()
        }
    }

    fun onAppPause() {
        synchronized(lock) {
            if (!prepared) {
                pausedForLifecycle = false
                return
            }

            // Set before the check, so a channel that was not playing at app pause is started on
            // resume only if focus loss paused it; a focus gain in the background then waits too.
            pausedForLifecycle = pausedForFocusLoss
            // A player in a bad state is treated as not playing rather than failing the pause.
            val wasPlaying = try {
                mediaPlayer.isPlaying
            } catch (ignored: IllegalStateException) {
                false
            }
            if (!wasPlaying) return

            try {
                mediaPlayer.pause()
                // Marked only after pause succeeds, so onAppResume never starts a channel that
                // kept running or errored.
                pausedForLifecycle = true
            } catch (error: IllegalStateException) {
                Log.v("EscapeTitanicAudio", "MediaPlayer not ready during pause for channel $index", error)
                pausedForLifecycle = false
            }
        }
    }

    fun onAppResume() {
        synchronized(lock) {
            // Example: playing, then focus lost (focus flag true), then app paused (lifecycle flag
            // copies true), then focus gained in background (focus flag cleared, no start), then
            // app resumed: the track starts here.
            if (!pausedForLifecycle) return
            pausedForLifecycle = false
            try {
                mediaPlayer.start()
            } catch (error: IllegalStateException) {
                Log.w("EscapeTitanicAudio", "MediaPlayer failed to resume after lifecycle pause for channel $index", error)
            }
        }
    }

    fun onAudioFocusLost() {
        synchronized(lock) {
            if (!prepared) {
                pausedForFocusLoss = false
                clearFocusDuckLocked()
                return
            }

            // A full loss overrides ducking, so the volume goes back to the undimmed level before
            // pausing.
            clearFocusDuckLocked()
            val wasPlaying = try {
                mediaPlayer.isPlaying
            } catch (ignored: IllegalStateException) {
                false
            }

            if (!wasPlaying) {
                pausedForFocusLoss = false
                return
            }

            try {
                mediaPlayer.pause()
                pausedForFocusLoss = true
            } catch (error: IllegalStateException) {
                Log.w("EscapeTitanicAudio", "MediaPlayer focus pause failed for channel $index", error)
                pausedForFocusLoss = false
            }
        }
    }

    fun onAudioFocusGained() {
        synchronized(lock) {
            clearFocusDuckLocked()
            // Volume is restored on every gain, but playback restarts only for channels that a
            // focus loss paused.
            if (!pausedForFocusLoss) {
                return
            }
            // While the app is paused, the restart is left to onAppResume, whose flag stays set.
            if (pausedForLifecycle || !prepared) {
                pausedForFocusLoss = false
                return
            }

            pausedForFocusLoss = false
            try {
                mediaPlayer.start()
            } catch (error: IllegalStateException) {
                Log.w("EscapeTitanicAudio", "MediaPlayer focus resume failed for channel $index", error)
            }
        }
    }

    fun onAudioFocusDuckRequested() {
        synchronized(lock) {
            if (!prepared) {
                return
            }
            // Dims to a fraction of the stored volume, e.g. a left volume of 0.5 plays at 0.5 ×
            // 0.2 = 0.1.
            setFocusDuckMultiplierLocked(FOCUS_DUCK_MULTIPLIER)
        }
    }

    fun release() {
        synchronized(lock) {
            prepared = false
            pausedForLifecycle = false
            pausedForFocusLoss = false
            focusDuckMultiplier = 1.0f
            currentSourcePath = null
            try {
                // The listener is detached first so no completion callback runs while the player
                // is torn down.
                mediaPlayer.setOnCompletionListener(null)
                mediaPlayer.reset()
            } catch (ignored: Throwable) {
                // Ignore reset errors during release.
            }
            mediaPlayer.release()
        }
    }

    private fun configurePlayerLocked() {
        mediaPlayer.setAudioAttributes(audioAttributes)
        mediaPlayer.setOnCompletionListener(completionListener)
    }

    private fun resetPlayerLocked() {
        mediaPlayer.reset()
        configurePlayerLocked()
    }

    private fun applyLoopingLocked() {
        try {
            mediaPlayer.isLooping = targetLooping
        } catch (ignored: IllegalStateException) {
            // Ignore looping errors.
        }
    }

    /**
     * Effective gain is stored volume times duck multiplier, e.g. 0.8 × 0.2 = 0.16, then clamped
     * again.
     */
    private fun applyVolumeLocked(): Boolean {
        return try {
            val left = (leftVolume * focusDuckMultiplier).clampVolume()
            val right = (rightVolume * focusDuckMultiplier).clampVolume()
            mediaPlayer.setVolume(left, right)
            true
        } catch (error: IllegalStateException) {
            Log.w("EscapeTitanicAudio", "MediaPlayer setVolume failed for channel $index", error)
            false
        }
    }

    private fun onPlaybackComplete() {
        // The return inside this block exits onPlaybackComplete entirely, so an unprepared channel
        // never notifies.
        val shouldNotify = synchronized(lock) {
            if (!prepared) {
                return
            }
            if (!targetLooping) {
                try {
                    // Rewinding lets a later resumePlayback start the finished track from the
                    // beginning.
                    mediaPlayer.seekTo(0)
                } catch (ignored: Throwable) {
                    // Ignore seek failure; callback will still fire.
                }
            }
            !targetLooping
        }

        // The callback runs after the lock is released, so the lock is not held while outside code
        // runs.
        if (shouldNotify) {
            try {
                completionCallback(index)
            } catch (error: Throwable) {
                Log.e("EscapeTitanicAudio", "Music completion callback failed for channel $index", error)
            }
        }
    }

    private fun Float.clampVolume(): Float = coerceIn(0f, 1f)

    private fun setFocusDuckMultiplierLocked(value: Float) {
        val clamped = value.clampVolume()
        // Skips a redundant setVolume when the multiplier is unchanged, e.g. repeated duck
        // requests.
        if (focusDuckMultiplier == clamped) {
            return
        }
        focusDuckMultiplier = clamped
        if (prepared) {
            applyVolumeLocked()
        }
    }

    private fun clearFocusDuckLocked() {
        setFocusDuckMultiplierLocked(1.0f)
    }

}

/**
 * Ducked music plays at 20% of its set volume.
 */
private const val FOCUS_DUCK_MULTIPLIER = 0.2f
