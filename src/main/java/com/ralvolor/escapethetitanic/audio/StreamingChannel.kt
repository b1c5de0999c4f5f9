/*
 * Plays one 16-bit PCM clip at a time on a streaming AudioTrack, fed from its own handler thread
 * while callers steer it from other threads. configureBuffer copies and checks the data into a
 * StreamingBuffer and makes sure a matching track exists. playFromStart bumps the playback
 * generation, arms a completion marker and posts a write task that pushes the clip into the track
 * chunk by chunk. All shared state sits behind one lock object, and its notifyAll wakes the writer
 * whenever pause, resume or cancel change the flags. The generation counter lets stale write tasks
 * and marker events see that they belong to an earlier run, and user, lifecycle and focus pauses
 * use separate flags so the lifecycle and focus resumes restart only what they paused.
 */
package com.ralvolor.escapethetitanic.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import kotlin.math.max
import kotlin.math.min

/**
 * index names the worker thread and log lines and is handed to completionCallback, which is
 * invoked outside the lock when a finite run reaches its end marker.
 */
internal class StreamingChannel(
    private val index: Int,
    private val completionCallback: (Int) -> Unit
) {

    /**
     * Each channel owns one looper thread, so the blocking writes in streamBuffer stay off caller
     * threads.
     */
    private val workerThread = HandlerThread("AudioStreamingChannel-$index").apply { start() }
    private val workerHandler = Handler(workerThread.looper)
    /**
     * Guards the mutable fields below and is also the monitor the writer waits on while paused.
     */
    private val lock = Object()

    private var audioTrack: AudioTrack? = null
    private var trackSampleRate = 0
    private var trackChannelMask = 0
    /**
     * Size passed to the AudioTrack constructor; chunkSizeFor writes half of it per write call.
     */
    private var trackBufferSizeBytes = 0

    private var leftVolume = 1f
    private var rightVolume = 1f
    /**
     * Scales both volumes while focus asks for ducking, and 1 means no ducking; cancel,
     * playFromStart and focus changes reset it.
     */
    private var focusDuckMultiplier = 1f
    private var currentBuffer: StreamingBuffer? = null

    /**
     * True from playFromStart until completion, cancel, or a write or play failure; the pause
     * flags only matter while it is set.
     */
    private var playing = false
    /**
     * Set by a user pause and also by focus loss; the writer waits while it or pausedForLifecycle
     * is set.
     */
    private var paused = false
    private var pausedForLifecycle = false
    private var pausedForFocusLoss = false
    /**
     * Tells the writer to quit; set by cancel and write failures, and cleared when a new buffer is
     * configured or play starts.
     */
    private var stopRequested = false
    /**
     * Increments on every cancel, so each run gets a fresh value that its write task and marker
     * are tagged with.
     */
    private var playbackGeneration = 0
    /**
     * Generation the armed marker belongs to, or -1 when no completion should be reported (looping
     * run, failed marker, already fired).
     */
    private var markerGeneration = -1

    private val playbackListener = object : AudioTrack.OnPlaybackPositionUpdateListener {
        override fun onMarkerReached(track: AudioTrack?) {
            val shouldNotify = synchronized(lock) {
                // Drops markers from a cancelled or replaced run, e.g. a marker armed at
                // generation 3 that fires after playFromStart moved the counter to 4.
                if (stopRequested || !playing || markerGeneration != playbackGeneration) {
                    false
                } else {
                    // Clearing playing and the marker tag makes completion fire once per run.
                    playing = false
                    markerGeneration = -1
                    true
                }
            }
            if (shouldNotify) {
                // Runs after the synchronized block, so the callback does not execute while the
                // lock is held.
                completionCallback(index)
            }
        }

        override fun onPeriodicNotification(track: AudioTrack?) {}
    }

    /**
     * Stores a clip without starting it; repeatCount 0 or less means loop forever, otherwise the
     * clip plays that many times. Returns false for empty or misaligned data or when no track can
     * be made; in that last case playback is already cancelled but the previous buffer stays.
     */
    fun configureBuffer(pcm16Data: ByteArray, sampleRate: Int, channelCountInput: Int, repeatCount: Int): Boolean {
        if (pcm16Data.isEmpty()) {
            return false
        }
        // Non-positive rates fall back to 44100 Hz.
        val resolvedRate = if (sampleRate <= 0) 44100 else sampleRate
        // Any count of 2 or more is treated as stereo; 0, 1 and negative counts become mono.
        val resolvedChannelCount = if (channelCountInput >= 2) 2 else 1
        val channelMask = if (resolvedChannelCount >= 2) {
            AudioFormat.CHANNEL_OUT_STEREO
        } else {
            AudioFormat.CHANNEL_OUT_MONO
        }
        // 16-bit samples take 2 bytes per channel, so a frame is 2 bytes for mono and 4 for
        // stereo.
        val bytesPerFrame = resolvedChannelCount * 2
        // Rejects partial frames, e.g. 1001 bytes of stereo data (1001 % 4 = 1).
        if (pcm16Data.size % bytesPerFrame != 0) {
            Log.w(TAG_NAME, "Streaming buffer length ${pcm16Data.size} is not aligned for channel $index")
            return false
        }
        val frameCount = pcm16Data.size / bytesPerFrame
        val infiniteLoop = repeatCount <= 0
        val playCount = if (infiniteLoop) 1 else repeatCount
        // copyOf detaches the stored data from the caller's array, so later edits to pcm16Data do
        // not reach the writer.
        val streamBuffer = StreamingBuffer(
            pcmData = pcm16Data.copyOf(),
            sampleRate = resolvedRate,
            channelMask = channelMask,
            channelCount = resolvedChannelCount,
            bytesPerFrame = bytesPerFrame,
            frameCount = frameCount,
            playIterations = playCount,
            infiniteLoop = infiniteLoop
        )
        synchronized(lock) {
            // Cancelling first invalidates a running writer and any armed marker before the track
            // may be swapped.
            cancelActivePlaybackLocked()
            if (!ensureAudioTrackLocked(streamBuffer.sampleRate, streamBuffer.channelMask)) {
                return false
            }
            currentBuffer = streamBuffer
            stopRequested = false
            playing = false
            paused = false
            pausedForLifecycle = false
            markerGeneration = -1
            // Reapplies volume now that the cancel above has reset the duck multiplier to 1.
            applyVolumeLocked()
        }
        return true
    }

    /**
     * Restarts the configured clip from its first frame, clearing every pause flag and any
     * ducking; returns false if nothing is configured or no track can be made.
     */
    fun playFromStart(): Boolean {
        synchronized(lock) {
            val buffer = currentBuffer ?: return false
            if (audioTrack == null) {
                if (!ensureAudioTrackLocked(buffer.sampleRate, buffer.channelMask)) {
                    return false
                }
            }
            // Bumps the generation and flushes the track, so an earlier write task stops and audio
            // it already queued is dropped.
            cancelActivePlaybackLocked()
            stopRequested = false
            playing = true
            paused = false
            pausedForLifecycle = false
            pausedForFocusLoss = false
            focusDuckMultiplier = 1f
            // Armed after the generation bump so markerGeneration matches this run.
            configureMarkerLocked(buffer)
            // The task carries this run's generation; the writer itself calls play() after its
            // first chunk is queued.
            workerHandler.post(StreamingWriteTask(playbackGeneration, buffer))
        }
        return true
    }

    /**
     * User pause, accepted only while playing and not already paused.
     */
    fun pausePlayback(): Boolean {
        synchronized(lock) {
            if (!playing || paused) {
                return false
            }
            val track = audioTrack ?: return false
            paused = true
            pausedForFocusLoss = false
            return try {
                track.pause()
                // Wakes a writer waiting on the lock so it re-reads the flags before its next
                // chunk.
                lock.notifyAll()
                true
            } catch (ex: IllegalStateException) {
                Log.w(TAG_NAME, "Failed to pause streaming channel $index", ex)
                paused = false
                false
            }
        }
    }

    /**
     * Undoes any pause that set paused, including one from focus loss, which then no longer waits
     * for focus gain.
     */
    fun resumePlayback(): Boolean {
        synchronized(lock) {
            if (!playing || !paused) {
                return false
            }
            val track = audioTrack ?: return false
            paused = false
            pausedForFocusLoss = false
            return try {
                track.play()
                lock.notifyAll()
                true
            } catch (ex: IllegalStateException) {
                Log.w(TAG_NAME, "Failed to resume streaming channel $index", ex)
                false
            }
        }
    }

    /**
     * Returns whether anything was active; the buffer and track are kept, so playFromStart can
     * replay the clip.
     */
    fun stopPlayback(): Boolean {
        synchronized(lock) {
            val wasActive = playing || paused || pausedForLifecycle
            cancelActivePlaybackLocked()
            return wasActive
        }
    }

    /**
     * Levels are clamped to 0..1 and kept across track rebuilds; with no track the call only
     * records them and returns true.
     */
    fun setVolume(left: Float, right: Float): Boolean {
        synchronized(lock) {
            leftVolume = clampVolume(left)
            rightVolume = clampVolume(right)
            if (audioTrack == null) {
                return true
            }
            return applyVolumeLocked()
        }
    }

    fun onAppPause() {
        synchronized(lock) {
            // With no track there is nothing to hold, so only a stale focus flag is dropped.
            val track = audioTrack ?: run {
                pausedForFocusLoss = false
                return
            }
            // A finished or cancelled run has nothing to restore later.
            if (!playing) {
                pausedForLifecycle = false
                return
            }
            // Only a track that is really playing, or one paused for focus loss, is recorded, so
            // onAppResume restarts just those. A focus pause becomes a lifecycle pause, so a focus
            // gain in the background does not restart it. A user pause is left alone.
            pausedForLifecycle = track.playState == AudioTrack.PLAYSTATE_PLAYING || pausedForFocusLoss
            if (pausedForFocusLoss) {
                paused = false
                pausedForFocusLoss = false
            }
            if (!pausedForLifecycle) {
                return
            }
            try {
                track.pause()
                lock.notifyAll()
            } catch (ex: IllegalStateException) {
                Log.v(TAG_NAME, "Streaming channel $index pause during lifecycle failed", ex)
                // A failed pause is not recorded, so onAppResume will not try to restart it.
                pausedForLifecycle = false
            }
        }
    }

    fun onAppResume() {
        synchronized(lock) {
            // A failed restart here clears playing, so no completion is reported. A user pause made
            // in the background keeps the track paused.
            if (!pausedForLifecycle) {
                return
            }
            val track = audioTrack
            pausedForLifecycle = false
            if (track == null || paused) {
                return
            }
            try {
                track.play()
                // The writer was waiting while pausedForLifecycle was set; this lets it continue.
                lock.notifyAll()
            } catch (ex: IllegalStateException) {
                Log.w(TAG_NAME, "Streaming channel $index failed to resume after lifecycle pause", ex)
                playing = false
            }
        }
    }

    /**
     * Pauses an active run and marks it for onAudioFocusGained; in any other state it only clears
     * ducking.
     */
    fun onAudioFocusLost() {
        synchronized(lock) {
            // A lifecycle pause already holds the track, and onAppResume restarts it.
            if (!playing || paused || pausedForLifecycle) {
                pausedForFocusLoss = false
                clearFocusDuckLocked()
                return
            }
            val track = audioTrack ?: return
            // A focus pause replaces any ducking, so volume is back at full when play resumes.
            clearFocusDuckLocked()
            paused = true
            pausedForFocusLoss = true
            try {
                track.pause()
                lock.notifyAll()
            } catch (ex: IllegalStateException) {
                Log.w(TAG_NAME, "Streaming channel $index focus pause failed", ex)
                paused = false
                pausedForFocusLoss = false
            }
        }
    }

    /**
     * Always undoes ducking, and restarts only a run that focus loss paused and that is still
     * playing and not held by a lifecycle pause.
     */
    fun onAudioFocusGained() {
        synchronized(lock) {
            clearFocusDuckLocked()
            if (!pausedForFocusLoss) {
                return
            }
            // Run ended or app is backgrounded: drop the focus flag and leave the track as it is.
            if (!playing || pausedForLifecycle) {
                pausedForFocusLoss = false
                return
            }
            val track = audioTrack ?: run {
                pausedForFocusLoss = false
                return
            }
            paused = false
            pausedForFocusLoss = false
            try {
                track.play()
                lock.notifyAll()
            } catch (ex: IllegalStateException) {
                Log.w(TAG_NAME, "Streaming channel $index focus resume failed", ex)
                // Clearing playing keeps the marker from reporting completion for a run that never
                // resumed.
                playing = false
            }
        }
    }

    /**
     * Drops output to 20% of the stored levels until focus changes or a new run starts, e.g. left
     * 0.5 becomes 0.1.
     */
    fun onAudioFocusDuckRequested() {
        synchronized(lock) {
            setFocusDuckMultiplierLocked(FOCUS_DUCK_MULTIPLIER)
        }
    }

    /**
     * Cancels playback, frees the track and quits the worker thread; handler posts made after this
     * no longer run.
     */
    fun release() {
        val track: AudioTrack?
        synchronized(lock) {
            cancelActivePlaybackLocked()
            track = audioTrack
            audioTrack = null
            currentBuffer = null
        }
        // Listener removal and release happen after the lock is released, with every error
        // swallowed.
        if (track != null) {
            try {
                track.setPlaybackPositionUpdateListener(null)
            } catch (_: Throwable) {
            }
            try {
                track.release()
            } catch (_: Throwable) {
            }
        }
        // Write tasks still queued were already removed by the cancel above.
        workerThread.quitSafely()
    }

    /**
     * Reuses the current track when rate and mask match; otherwise it builds a new streaming track
     * and frees the old one only after the new one exists, so a failed build leaves the old track
     * in place.
     */
    private fun ensureAudioTrackLocked(sampleRate: Int, channelMask: Int): Boolean {
        if (audioTrack != null && trackSampleRate == sampleRate && trackChannelMask == channelMask) {
            return true
        }
        val minimumBuffer = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT)
        if (minimumBuffer <= 0) {
            Log.e(TAG_NAME, "Unable to determine buffer size for streaming channel $index")
            return false
        }
        // Twice the platform minimum but never under 256 frames, e.g. a 3528-byte stereo minimum
        // gives max(7056, 1024) = 7056 bytes.
        val bufferSize = max(minimumBuffer * 2, bytesPerFrameForMask(channelMask) * 256)
        val track = try {
            AudioTrack(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(channelMask)
                    .build(),
                bufferSize,
                AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE
            )
        } catch (ex: IllegalArgumentException) {
            Log.e(TAG_NAME, "Unable to allocate AudioTrack for streaming channel $index", ex)
            null
        }
        if (track == null) {
            return false
        }
        audioTrack?.let { previous ->
            try {
                previous.setPlaybackPositionUpdateListener(null)
            } catch (_: Throwable) {
            }
            try {
                previous.release()
            } catch (_: Throwable) {
            }
        }
        audioTrack = track
        trackSampleRate = sampleRate
        trackChannelMask = channelMask
        trackBufferSizeBytes = bufferSize
        // The listener is attached per track, so marker events from the new track reach
        // onMarkerReached.
        track.setPlaybackPositionUpdateListener(playbackListener)
        // A new track starts with the stored levels and the current duck.
        applyVolumeLocked()
        return true
    }

    /**
     * Invalidates the current run and expects the lock to be held. The generation bump makes its
     * write task and marker stale, removeCallbacksAndMessages drops tasks not yet started, and
     * notifyAll frees a writer parked in lock.wait so it can see the change and return. Pause and
     * flush then discard audio already queued in the track.
     */
    private fun cancelActivePlaybackLocked() {
        stopRequested = true
        playbackGeneration++
        playing = false
        paused = false
        pausedForLifecycle = false
        pausedForFocusLoss = false
        focusDuckMultiplier = 1f
        markerGeneration = -1
        workerHandler.removeCallbacksAndMessages(null)
        lock.notifyAll()
        audioTrack?.let { track ->
            try {
                track.pause()
            } catch (_: IllegalStateException) {
            }
            try {
                track.flush()
            } catch (_: IllegalStateException) {
            }
        }
    }

    private fun configureMarkerLocked(buffer: StreamingBuffer) {
        val track = audioTrack ?: return
        // Looping runs get marker 0 and no marker tag, so they never report completion.
        if (buffer.infiniteLoop) {
            markerGeneration = -1
            try {
                track.setNotificationMarkerPosition(0)
            } catch (_: IllegalStateException) {
            }
            return
        }
        val markerPosition = try {
            // The marker sits at the frame count of all repetitions, computed as a Long and
            // clamped to Int range, e.g. 44100 frames × 3 = 132300.
            val totalFrames = buffer.frameCount.toLong() * buffer.playIterations
            totalFrames.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
        } catch (_: Throwable) {
            0
        }
        // Tags the marker with this run so onMarkerReached accepts it.
        markerGeneration = playbackGeneration
        try {
            track.setNotificationMarkerPosition(markerPosition)
        } catch (ex: IllegalStateException) {
            Log.w(TAG_NAME, "Failed to set marker for streaming channel $index", ex)
            markerGeneration = -1
        }
    }

    /**
     * Effective level is the stored level times the duck, clamped, e.g. 0.8 × 0.2 = 0.16; returns
     * false with no track or when the track rejects it.
     */
    private fun applyVolumeLocked(): Boolean {
        val track = audioTrack ?: return false
        val left = clampVolume(leftVolume * focusDuckMultiplier)
        val right = clampVolume(rightVolume * focusDuckMultiplier)
        return try {
            track.setStereoVolume(left, right)
            true
        } catch (ex: IllegalStateException) {
            Log.w(TAG_NAME, "AudioTrack.setStereoVolume failed for streaming channel $index", ex)
            false
        }
    }

    /**
     * Skips the track call when the value is unchanged.
     */
    private fun setFocusDuckMultiplierLocked(multiplier: Float) {
        val clamped = clampVolume(multiplier)
        if (focusDuckMultiplier == clamped) {
            return
        }
        focusDuckMultiplier = clamped
        applyVolumeLocked()
    }

    private fun clearFocusDuckLocked() {
        setFocusDuckMultiplierLocked(1f)
    }

    /**
     * Runs on the worker thread: writes the clip in chunks with blocking writes, once per
     * repetition or forever when looping, and starts the track only after the first chunk is
     * queued. The lock is held only for the flag checks, never across a write.
     */
    private fun streamBuffer(expectedGeneration: Int, buffer: StreamingBuffer) {
        // The track is read once; it is only swapped after a cancel, and the generation check then
        // ends this loop.
        val track = synchronized(lock) { audioTrack } ?: return
        val chunkSize = chunkSizeFor(buffer)
        val totalBytes = buffer.pcmData.size
        var remainingIterations = buffer.playIterations
        var hasPlayStarted = false

        while (true) {
            // Counts passes down, e.g. playIterations 3 gives three passes; looping buffers never
            // count.
            if (!buffer.infiniteLoop) {
                if (remainingIterations <= 0) {
                    break
                }
                remainingIterations--
            }
            var offset = 0
            while (offset < totalBytes) {
                // Wait out any pause; stop if playback was cancelled or restarted meanwhile.
                synchronized(lock) {
                    if (expectedGeneration != playbackGeneration || stopRequested) {
                        return
                    }
                    while ((paused || pausedForLifecycle) && !stopRequested && expectedGeneration == playbackGeneration) {
                        try {
                            lock.wait()
                        } catch (_: InterruptedException) {
                        }
                    }
                    if (expectedGeneration != playbackGeneration || stopRequested) {
                        return
                    }
                }

                val bytesToWrite = min(chunkSize, totalBytes - offset)
                val writtenBytes = track.write(buffer.pcmData, offset, bytesToWrite, AudioTrack.WRITE_BLOCKING)
                // Zero or a negative error code ends the run; stopRequested keeps this task from
                // going on and clearing playing suppresses completion.
                if (writtenBytes <= 0) {
                    Log.e(TAG_NAME, "AudioTrack.write failed ($writtenBytes) on streaming channel $index")
                    synchronized(lock) {
                        stopRequested = true
                        playing = false
                    }
                    return
                }
                if (!hasPlayStarted) {
                    hasPlayStarted = true
                    try {
                        track.play()
                    } catch (ex: IllegalStateException) {
                        Log.e(TAG_NAME, "AudioTrack.play failed for streaming channel $index", ex)
                        synchronized(lock) {
                            stopRequested = true
                            playing = false
                        }
                        return
                    }
                }
                // Advances by the bytes actually accepted, which may be fewer than bytesToWrite.
                offset += writtenBytes
            }
        }
    }

    /**
     * Half the track buffer per write, rounded down to whole frames and at least one frame, e.g. a
     * 7056-byte buffer with 4-byte frames gives 3528 bytes.
     */
    private fun chunkSizeFor(buffer: StreamingBuffer): Int {
        val trackBufferBytes = trackBufferSizeBytes
        val targetBytes = if (trackBufferBytes > 0) {
            trackBufferBytes / 2
        } else {
            // Falls back to 256 frames when no track size is recorded.
            buffer.bytesPerFrame * 256
        }
        val frames = max(1, targetBytes / buffer.bytesPerFrame)
        return frames * buffer.bytesPerFrame
    }

    private fun bytesPerFrameForMask(channelMask: Int): Int {
        // Matches the 2-bytes-per-sample frame size used in configureBuffer.
        return if (channelMask == AudioFormat.CHANNEL_OUT_STEREO) 4 else 2
    }

    private fun clampVolume(volume: Float): Float {
        return max(0f, min(1f, volume))
    }

    /**
     * Holds the generation and buffer captured at post time, so the writer works only on that run.
     */
    private inner class StreamingWriteTask(
        private val generation: Int,
        private val bufferSnapshot: StreamingBuffer
    ) : Runnable {
        override fun run() {
            streamBuffer(generation, bufferSnapshot)
        }
    }

    private companion object {
        private const val TAG_NAME = "EscapeTitanicAudio"
        /**
         * Volume factor applied while focus requests ducking.
         */
        private const val FOCUS_DUCK_MULTIPLIER = 0.2f
    }
}
