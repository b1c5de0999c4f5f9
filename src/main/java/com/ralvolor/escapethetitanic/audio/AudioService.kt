/*
 * Acts as one process-wide front for three audio engines (sound effects, music, streaming) and an
 * audio focus helper, which initialize builds together under one lock and shutdown tears down
 * together. Each public playback call first gets its engine through a locked accessor that returns
 * null unless the service is initialized. Calls made before initialize or after shutdown therefore
 * return 0 or false without touching any engine. onResume and onPause forward the app lifecycle to
 * all three engines and request or give up focus. Focus callbacks copy engine references under the
 * lock and notify only the music and streaming engines.
 */
package com.ralvolor.escapethetitanic.audio

import android.content.Context
import android.media.AudioManager
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

internal const val SOUNDPOOL_LOAD_TIMEOUT_MS: Long = 2_000L

private const val AUDIO_FOCUS_DUCK_ATTENUATION = 0.2f

object AudioService {
    const val TAG = "EscapeTitanicAudio"

    /**
     * Guards every mutable field below; initialized is also atomic so isReady can read it without
     * taking this lock.
     */
    private val stateLock = Any()
    private val initialized = AtomicBoolean(false)

    private var appContext: Context? = null
    private var audioManager: AudioManager? = null
    private var focusHelper: AudioFocusHelper? = null
    private var soundEffectsEngine: SoundEffectsEngine? = null
    private var musicEngine: MusicEngine? = null
    private var streamingEngine: StreamingEngine? = null

    /**
     * Passed to AudioFocusHelper in initialize; each method only forwards to a private handler
     * that checks initialization itself.
     */
    private val audioFocusCallbacks = object : AudioFocusHelper.Callbacks {
        override fun onAudioFocusGained() {
            handleAudioFocusGain()
        }

        override fun onAudioFocusLost() {
            handleAudioFocusLoss()
        }

        override fun onAudioFocusDuckRequested() {
            handleAudioFocusDuck()
        }
    }

    @JvmStatic
    fun initialize(context: Context, maxSfxStreams: Int, musicChannels: Int, streamingChannels: Int): Boolean {
        // Calling this again while initialized returns true at once and ignores the new channel
        // and stream counts.
        synchronized(stateLock) {
            if (initialized.get()) {
                Log.d(TAG, "AudioService already initialized")
                return true
            }
            // The application context is kept rather than the caller's, because it is stored in a
            // process-wide object that outlives any single activity.
            val app = context.applicationContext
            val manager = app.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            if (manager == null) {
                Log.e(TAG, "AudioManager system service is unavailable")
                return false
            }
            // Engines are built in order. If one throws, the ones already built are shut down. For
            // example, if MusicEngine throws, sfxEngine is non-null and is shut down while
            // musicEngine is still null and skipped. StreamingEngine is built last, so nothing
            // needs cleaning up when it fails.
            var sfxEngine: SoundEffectsEngine? = null
            var musicEngine: MusicEngine? = null
            val streamingEngine: StreamingEngine
            try {
                sfxEngine = SoundEffectsEngine(app, maxSfxStreams)
                musicEngine = MusicEngine(app, musicChannels)
                // The completion callback hands the channel index to native code through
                // handleStreamingChannelComplete.
                streamingEngine = StreamingEngine(streamingChannels) { handleStreamingChannelComplete(it) }
            } catch (t: Throwable) {
                Log.e(TAG, "Unable to initialize Android audio components", t)
                sfxEngine?.shutdown()
                musicEngine?.shutdown()
                return false
            }
            // Fields are assigned only after all three engines exist, so a failed initialize
            // leaves every field null and initialized false.
            appContext = app
            audioManager = manager
            focusHelper = AudioFocusHelper(manager, audioFocusCallbacks)
            this.soundEffectsEngine = sfxEngine
            this.musicEngine = musicEngine
            this.streamingEngine = streamingEngine
            // The flag is set before focus is requested. If the helper ever calls back on this
            // thread, the monitor is reentrant and the handler already sees initialized true and
            // the engines in place.
            initialized.set(true)
            focusHelper?.requestFocus()
            Log.i(
                TAG,
                "AudioService initialized (sfxStreams=${sfxEngine.maxStreams}, musicChannels=${musicEngine.channelCount}, streamingChannels=${streamingEngine.channelCount})",
            )
            return true
        }
    }

    /**
     * Lock-free read; it may change right after it returns if another thread is initializing or
     * shutting down.
     */
    @JvmStatic
    fun isReady(): Boolean = initialized.get()

    @JvmStatic
    fun onResume() {
        synchronized(stateLock) {
            if (!initialized.get()) {
                return
            }
            // Focus is requested before the engines resume, whereas onPause pauses the engines
            // first and gives up focus last.
            focusHelper?.requestFocus()
            musicEngine?.onAppResume()
            streamingEngine?.onAppResume()
            soundEffectsEngine?.onAppResume()
            Log.d(TAG, "AudioService resume dispatched")
        }
    }

    @JvmStatic
    fun onPause() {
        synchronized(stateLock) {
            if (!initialized.get()) {
                return
            }
            musicEngine?.onAppPause()
            streamingEngine?.onAppPause()
            soundEffectsEngine?.onAppPause()
            focusHelper?.abandonFocus()
            Log.d(TAG, "AudioService pause dispatched")
        }
    }

    @JvmStatic
    fun shutdown() {
        synchronized(stateLock) {
            // compareAndSet makes teardown run once, so a second shutdown does nothing. Because
            // the flag ends up false, initialize can build fresh engines afterwards. Engines are
            // shut down in the reverse of their creation order.
            if (initialized.compareAndSet(true, false)) {
                streamingEngine?.shutdown()
                musicEngine?.shutdown()
                soundEffectsEngine?.shutdown()
                streamingEngine = null
                musicEngine = null
                soundEffectsEngine = null
                focusHelper?.abandonFocus()
                focusHelper = null
                audioManager = null
                appContext = null
                Log.i(TAG, "AudioService shutdown complete")
            }
        }
    }

    @JvmStatic
    @Throws(InterruptedException::class)
    fun loadSoundEffectFromPcm16(pcm16Data: ByteArray?, sampleRate: Int): Int {
        // Returns 0 when the service isn't ready or the data is null or empty; otherwise the
        // engine's result is returned unchanged.
        val engine = soundEffectsEngineOrNull() ?: return 0
        if (pcm16Data == null || pcm16Data.isEmpty()) {
            return 0
        }
        return engine.loadFromPcm16(pcm16Data, sampleRate)
    }

    @JvmStatic
    fun unloadSoundEffectSample(sampleId: Int): Boolean {
        val engine = soundEffectsEngineOrNull() ?: return false
        // Ids of zero or below are rejected here without calling the engine, the same as in the
        // other sound-effect stream methods.
        if (sampleId <= 0) {
            return false
        }
        return engine.unloadSample(sampleId)
    }

    @JvmStatic
    fun playSoundEffect(
        channelIndex: Int,
        sampleId: Int,
        loopCount: Int,
        leftVolume: Float,
        rightVolume: Float,
        playbackRate: Float
    ): Int {
        val engine = soundEffectsEngineOrNull() ?: return 0
        if (sampleId <= 0) {
            return 0
        }
        // channelIndex is not range-checked here; any check belongs to the engine.
        return engine.playSoundEffect(channelIndex, sampleId, loopCount, leftVolume, rightVolume, playbackRate)
    }

    @JvmStatic
    fun stopSoundEffectStream(streamId: Int): Boolean {
        val engine = soundEffectsEngineOrNull() ?: return false
        if (streamId <= 0) {
            return false
        }
        return engine.stopSoundEffect(streamId)
    }

    @JvmStatic
    fun pauseSoundEffectStream(streamId: Int): Boolean {
        val engine = soundEffectsEngineOrNull() ?: return false
        if (streamId <= 0) {
            return false
        }
        return engine.pauseSoundEffect(streamId)
    }

    @JvmStatic
    fun resumeSoundEffectStream(streamId: Int): Boolean {
        val engine = soundEffectsEngineOrNull() ?: return false
        if (streamId <= 0) {
            return false
        }
        return engine.resumeSoundEffect(streamId)
    }

    @JvmStatic
    fun setSoundEffectStreamVolume(streamId: Int, leftVolume: Float, rightVolume: Float): Boolean {
        val engine = soundEffectsEngineOrNull() ?: return false
        if (streamId <= 0) {
            return false
        }
        return engine.setVolume(streamId, leftVolume, rightVolume)
    }

    @JvmStatic
    fun setSoundEffectStreamRate(streamId: Int, playbackRate: Float): Boolean {
        val engine = soundEffectsEngineOrNull() ?: return false
        if (streamId <= 0) {
            return false
        }
        return engine.setRate(streamId, playbackRate)
    }

    /**
     * isNullOrBlank rejects null, the empty path and whitespace-only paths alike.
     */
    @JvmStatic
    fun loadMusicChannelFromFile(channelIndex: Int, filePath: String?): Boolean {
        val engine = musicEngineOrNull() ?: return false
        if (filePath.isNullOrBlank()) {
            return false
        }
        return engine.loadChannelFromFile(channelIndex, filePath)
    }

    /**
     * The music and streaming channel methods do no validation here beyond the ready check; the
     * engine's boolean is returned as is.
     */
    @JvmStatic
    fun unloadMusicChannel(channelIndex: Int): Boolean {
        val engine = musicEngineOrNull() ?: return false
        return engine.unloadChannel(channelIndex)
    }

    @JvmStatic
    fun playMusicChannel(channelIndex: Int): Boolean {
        val engine = musicEngineOrNull() ?: return false
        return engine.playChannel(channelIndex)
    }

    @JvmStatic
    fun pauseMusicChannel(channelIndex: Int): Boolean {
        val engine = musicEngineOrNull() ?: return false
        return engine.pauseChannel(channelIndex)
    }

    @JvmStatic
    fun resumeMusicChannel(channelIndex: Int): Boolean {
        val engine = musicEngineOrNull() ?: return false
        return engine.resumeChannel(channelIndex)
    }

    @JvmStatic
    fun stopMusicChannel(channelIndex: Int): Boolean {
        val engine = musicEngineOrNull() ?: return false
        return engine.stopChannel(channelIndex)
    }

    @JvmStatic
    fun setMusicChannelLooping(channelIndex: Int, looping: Boolean): Boolean {
        val engine = musicEngineOrNull() ?: return false
        return engine.setChannelLooping(channelIndex, looping)
    }

    @JvmStatic
    fun setMusicChannelVolume(channelIndex: Int, leftVolume: Float, rightVolume: Float): Boolean {
        val engine = musicEngineOrNull() ?: return false
        return engine.setChannelVolume(channelIndex, leftVolume, rightVolume)
    }

    /**
     * The Throws annotations declare the checked exceptions for Java callers; Kotlin itself does
     * not enforce them.
     */
    @JvmStatic
    @Throws(CloneNotSupportedException::class)
    fun loadStreamingChannelFromPcm16(
        channelIndex: Int,
        pcm16Data: ByteArray?,
        sampleRate: Int,
        channelCount: Int,
        repeatCount: Int
    ): Boolean {
        val engine = streamingEngineOrNull() ?: return false
        if (pcm16Data == null || pcm16Data.isEmpty()) {
            return false
        }
        // Null or empty PCM data returns false before the engine is reached; sampleRate,
        // channelCount and repeatCount are passed through unchecked.
        return engine.loadChannelFromPcm16(channelIndex, pcm16Data, sampleRate, channelCount, repeatCount)
    }

    @JvmStatic
    fun playStreamingChannel(channelIndex: Int): Boolean {
        val engine = streamingEngineOrNull() ?: return false
        return engine.playChannel(channelIndex)
    }

    @JvmStatic
    fun pauseStreamingChannel(channelIndex: Int): Boolean {
        val engine = streamingEngineOrNull() ?: return false
        return engine.pauseChannel(channelIndex)
    }

    @JvmStatic
    fun resumeStreamingChannel(channelIndex: Int): Boolean {
        val engine = streamingEngineOrNull() ?: return false
        return engine.resumeChannel(channelIndex)
    }

    @JvmStatic
    fun stopStreamingChannel(channelIndex: Int): Boolean {
        val engine = streamingEngineOrNull() ?: return false
        return engine.stopChannel(channelIndex)
    }

    @JvmStatic
    fun setStreamingChannelVolume(channelIndex: Int, leftVolume: Float, rightVolume: Float): Boolean {
        val engine = streamingEngineOrNull() ?: return false
        return engine.setChannelVolume(channelIndex, leftVolume, rightVolume)
    }

    /**
     * The reference is read under the lock, but the caller uses it after the lock is released.
     */
    private fun soundEffectsEngineOrNull(): SoundEffectsEngine? {
        synchronized(stateLock) {
            return if (initialized.get()) soundEffectsEngine else null
        }
    }

    private fun musicEngineOrNull(): MusicEngine? {
        synchronized(stateLock) {
            return if (initialized.get()) musicEngine else null
        }
    }

    private fun streamingEngineOrNull(): StreamingEngine? {
        synchronized(stateLock) {
            return if (initialized.get()) streamingEngine else null
        }
    }

    /**
     * Errors from native code are caught so they never propagate into the streaming engine's
     * callback. UnsatisfiedLinkError, raised when the native method isn't linked, is logged as a
     * warning; anything else is logged as an error.
     */
    private fun handleStreamingChannelComplete(channelIndex: Int) {
        try {
            nativeOnStreamingChannelComplete(channelIndex)
        } catch (t: UnsatisfiedLinkError) {
            Log.w(TAG, "nativeOnStreamingChannelComplete unavailable", t)
        } catch (t: Throwable) {
            Log.e(TAG, "nativeOnStreamingChannelComplete threw", t)
        }
    }

    /**
     * Engine references are copied under the lock and used after it is released, so the engines'
     * focus handling runs without holding stateLock. The sound-effects engine receives no focus
     * events.
     */
    private fun handleAudioFocusLoss() {
        val currentMusic: MusicEngine?
        val currentStreaming: StreamingEngine?
        synchronized(stateLock) {
            if (!initialized.get()) {
                return
            }
            currentMusic = musicEngine
            currentStreaming = streamingEngine
        }
        currentMusic?.onAudioFocusLost()
        currentStreaming?.onAudioFocusLost()
    }

    /**
     * Follows the same snapshot-then-notify pattern as focus loss; any attenuation is applied by
     * the engines.
     */
    private fun handleAudioFocusDuck() {
        val currentMusic: MusicEngine?
        val currentStreaming: StreamingEngine?
        synchronized(stateLock) {
            if (!initialized.get()) {
                return
            }
            currentMusic = musicEngine
            currentStreaming = streamingEngine
        }
        currentMusic?.onAudioFocusDuckRequested()
        currentStreaming?.onAudioFocusDuckRequested()
    }

    /**
     * Follows the same snapshot-then-notify pattern; it is reached when focus comes back after a
     * loss or duck.
     */
    private fun handleAudioFocusGain() {
        val currentMusic: MusicEngine?
        val currentStreaming: StreamingEngine?
        synchronized(stateLock) {
            if (!initialized.get()) {
                return
            }
            currentMusic = musicEngine
            currentStreaming = streamingEngine
        }
        currentMusic?.onAudioFocusGained()
        currentStreaming?.onAudioFocusGained()
    }

    /**
     * These external functions are implemented in a native library through JNI, and calling one
     * before that library is loaded throws UnsatisfiedLinkError.
     */
    @JvmStatic
    external fun nativeOnSoundEffectStreamComplete(channelIndex: Int, streamId: Int)

    @JvmStatic
    external fun nativeOnMusicChannelComplete(channelIndex: Int)

    @JvmStatic
    external fun nativeOnStreamingChannelComplete(channelIndex: Int)
}
