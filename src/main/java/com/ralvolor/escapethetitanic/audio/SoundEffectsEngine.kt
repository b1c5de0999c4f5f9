/*
 * Plays game sound effects through one SoundPool, built from raw 16-bit PCM supplied at runtime.
 * loadFromPcm16 wraps the PCM in a WAV header, writes it to a temporary file, hands its descriptor
 * to SoundPool and blocks until the load listener reports back through a latch, returning the
 * sample id or 0. Each play is recorded with its expected length. A main-looper Handler fires once
 * that length, scaled by rate, has passed, then stops the stream and reports to AudioService.
 * Pause, resume, rate and lifecycle calls keep progress and the scheduled completion in step under
 * one lock, and shutdown releases the pool, so it must come last.
 */
package com.ralvolor.escapethetitanic.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.roundToLong

class SoundEffectsEngine(context: Context, requestedStreams: Int) {

    private val appContext = context.applicationContext
    /**
     * Staged WAV files go to the cache directory, falling back to the files directory when
     * cacheDir is null.
     */
    private val stagingDir: File = appContext.cacheDir ?: appContext.filesDir
    private val audioAttributes: AudioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_GAME)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    /**
     * A request of 0 or a negative count still yields one stream.
     */
    val maxStreams: Int = requestedStreams.coerceAtLeast(1)

    /**
     * Completion runnables run on the main looper, so handleStreamComplete and the native
     * notification happen on that thread.
     */
    private val completionHandler = Handler(Looper.getMainLooper())
    /**
     * Guards samples, pendingLoads, activeStreams and the mutable fields of their entries.
     */
    private val lock = Any()
    /**
     * Keyed by SoundPool sample id; an entry exists from load until failure or unload, and its
     * ready flag is set only by the load listener.
     */
    private val samples = mutableMapOf<Int, SoundEffectSample>()
    /**
     * Holds the staged file, descriptor and latch of each load until the listener or a failure
     * path removes and cleans it.
     */
    private val pendingLoads = mutableMapOf<Int, PendingSoundEffectLoad>()
    /**
     * Keyed by SoundPool stream id; an entry is removed by stop, unload, completion or shutdown.
     */
    private val activeStreams = mutableMapOf<Int, ActiveSoundEffectStream>()

    val soundPool: SoundPool = SoundPool.Builder()
        .setMaxStreams(maxStreams)
        .setAudioAttributes(audioAttributes)
        .build()
        .apply {
            // A successful load marks the sample ready, and a failed one drops it. In both cases
            // the pending load is closed, its file deleted and its latch released, which wakes the
            // waiting loadFromPcm16.
            setOnLoadCompleteListener { _, sampleId, status ->
                var pending: PendingSoundEffectLoad? = null
                synchronized(lock) {
                    pending = pendingLoads.remove(sampleId)
                    if (status == 0) {
                        samples[sampleId]?.ready = true
                    } else {
                        samples.remove(sampleId)
                    }
                }
                // Cleanup runs after leaving the lock, so closing and deleting do not happen while
                // other threads wait on it.
                pending?.let { cleanupPendingLoad(it) }
                if (status != 0) {
                    Log.e("EscapeTitanicAudio", "SoundPool failed to load sample " + sampleId + " (status=" + status + ")")
                }
            }
        }

    /**
     * Returns a SoundPool sample id, or 0 on empty input, staging or descriptor failure, a load
     * error or a timeout. The caller's thread blocks while SoundPool decodes.
     */
    fun loadFromPcm16(pcm16Data: ByteArray, sampleRate: Int): Int {
        if (pcm16Data.isEmpty()) {
            return 0
        }
        // An odd trailing byte is dropped; a single-byte array gives 0 frames and returns 0.
        val frameCount = pcm16Data.size / 2
        if (frameCount <= 0) {
            return 0
        }
        // A rate of 0 or below falls back to 44100 Hz, both in the header and in the duration
        // math.
        val effectiveRate = if (sampleRate <= 0) 44_100 else sampleRate
        val waveBytes = buildWaveContainer(pcm16Data, effectiveRate)
        var stagedFile: File
        try {
            stagedFile = File.createTempFile("sfx_", ".wav", stagingDir)
            FileOutputStream(stagedFile).use { output -> output.write(waveBytes) }
        } catch (ioError: IOException) {
            Log.e("EscapeTitanicAudio", "Failed to stage PCM data for SoundPool load", ioError)
            return 0
        }
        var parcel: ParcelFileDescriptor
        try {
            parcel = ParcelFileDescriptor.open(stagedFile, ParcelFileDescriptor.MODE_READ_ONLY)
        } catch (fdError: IOException) {
            Log.e("EscapeTitanicAudio", "Unable to open staged PCM for SoundPool load", fdError)
            stagedFile.delete()
            return 0
        }
        val latch = CountDownLatch(1)
        val pending = PendingSoundEffectLoad(stagedFile, parcel, latch)
        var sampleId: Int
        // The lock is held from load until the entries below are stored, so the load listener,
        // which takes the same lock, finds them even when a small effect loads at once.
        synchronized(lock) {
            try {
                // Loads the whole staged file, from offset 0 for its full length, at priority 1.
                sampleId = soundPool.load(parcel.fileDescriptor, 0L, stagedFile.length(), 1)
            } catch (soundError: RuntimeException) {
                Log.e("EscapeTitanicAudio", "SoundPool.load threw for " + stagedFile.absolutePath, soundError)
                cleanupPendingLoad(pending, true, false)
                return 0
            }
            if (sampleId == 0) {
                Log.e("EscapeTitanicAudio", "SoundPool.load returned 0 for " + stagedFile.absolutePath)
                cleanupPendingLoad(pending, true, false)
                return 0
            }
            // For example, 22050 frames at 44100 Hz give 500 ms of unscaled sound.
            val durationMs = if (effectiveRate > 0) (frameCount.toDouble() / effectiveRate.toDouble()) * 1000.0 else 0.0
            samples[sampleId] = SoundEffectSample(sampleId, effectiveRate, frameCount, durationMs, false)
            pendingLoads[sampleId] = pending
        }
        // Waits at most SOUNDPOOL_LOAD_TIMEOUT_MS. The listener counts down on both success and
        // failure, so true only means the listener ran.
        val loaded = latch.await(SOUNDPOOL_LOAD_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        var success = false
        if (loaded) {
            synchronized(lock) {
                val sample = samples[sampleId]
                // A failed load was already removed by the listener, so a missing entry here means
                // failure.
                success = sample != null && sample.ready
            }
        }
        if (success) {
            return sampleId
        }
        var cleanupAfterFailure: PendingSoundEffectLoad? = null
        synchronized(lock) {
            // On timeout the pending entry is still present and is cleaned here. After a listener
            // failure both removals find nothing.
            samples.remove(sampleId)
            cleanupAfterFailure = pendingLoads.remove(sampleId)
        }
        cleanupAfterFailure?.let { cleanupPendingLoad(it, true) }
        if (!loaded) {
            Log.e("EscapeTitanicAudio", "Timed out waiting for SoundPool to load sample " + sampleId)
        }
        try {
            // Releases whatever SoundPool may still hold for this id once the load is abandoned.
            soundPool.unload(sampleId)
        } catch (unload: IllegalStateException) {
            Log.w("EscapeTitanicAudio", "SoundPool.unload failed for sample " + sampleId, unload)
        }
        return 0
    }

    /**
     * Stops every tracked stream of the sample and cancels its completion before unloading, so no
     * completion report fires for an unloaded sample. Returns SoundPool's unload result, or false
     * if a call throws.
     */
    fun unloadSample(sampleId: Int): Boolean {
        var pending: PendingSoundEffectLoad? = null
        val streamsToStop = mutableListOf<Int>()
        synchronized(lock) {
            pending = pendingLoads.remove(sampleId)
            samples.remove(sampleId)
            for ((streamId, entry) in activeStreams) {
                if (entry.sampleId == sampleId) {
                    streamsToStop.add(streamId)
                }
            }
            for (streamId in streamsToStop) {
                activeStreams.remove(streamId)?.let { entry ->
                    cancelCompletionLocked(entry)
                }
            }
        }
        pending?.let { cleanupPendingLoad(it, true) }
        return try {
            streamsToStop.forEach { soundPool.stop(it) }
            soundPool.unload(sampleId)
        } catch (unload: IllegalStateException) {
            Log.w("EscapeTitanicAudio", "SoundPool.unload failed for sample " + sampleId, unload)
            false
        }
    }

    /**
     * Returns the stream id, or 0 when the sample is unknown or play fails. Volumes are clamped to
     * 0–1 and rate to 0.5–2.
     */
    fun playSoundEffect(
        channelIndex: Int,
        sampleId: Int,
        loopCount: Int,
        leftVolume: Float,
        rightVolume: Float,
        playbackRate: Float
    ): Int {
        val sample: SoundEffectSample? = synchronized(lock) {
            samples[sampleId]
        }
        if (sample == null) {
            Log.w("EscapeTitanicAudio", "playSoundEffect requested unknown sampleId=" + sampleId)
            return 0
        }
        val clampedLeft = clampVolume(leftVolume)
        val clampedRight = clampVolume(rightVolume)
        val clampedRate = clampRate(playbackRate)
        var streamId: Int
        try {
            streamId = soundPool.play(sampleId, clampedLeft, clampedRight, 1, loopCount, clampedRate)
        } catch (play: IllegalStateException) {
            Log.e("EscapeTitanicAudio", "SoundPool.play failed for sample " + sampleId, play)
            streamId = 0
        }
        if (streamId == 0) {
            Log.w("EscapeTitanicAudio", "SoundPool.play returned 0 for sample " + sampleId)
            return 0
        }
        val entry: ActiveSoundEffectStream
        synchronized(lock) {
            // Any negative loopCount loops forever and gets no completion timer.
            val infinite = loopCount < 0
            // Total plays are loops plus one, so loopCount 2 on a 500 ms sample gives 3 plays and
            // 1500 ms.
            val plays = if (loopCount < 0) -1 else (loopCount + 1).coerceAtLeast(1)
            val totalDuration = if (infinite) 0.0 else sample.durationMs * plays
            entry = ActiveSoundEffectStream(
                streamId, channelIndex, sampleId, infinite, clampedRate, totalDuration,
                0.0, SystemClock.elapsedRealtime(), false, null
            )
            activeStreams[streamId] = entry
            // Only finite streams with a positive length schedule a completion.
            if (!infinite && totalDuration > 0.0) {
                scheduleCompletionLocked(entry)
            }
        }
        return streamId
    }

    /**
     * Returns true only when this engine was tracking the stream and stop did not throw;
     * SoundPool.stop is still called for untracked ids.
     */
    fun stopSoundEffect(streamId: Int): Boolean {
        var removed = false
        synchronized(lock) {
            removed = activeStreams.remove(streamId)?.let {
                cancelCompletionLocked(it)
                true
            } ?: false
        }
        return try {
            soundPool.stop(streamId)
            removed
        } catch (stop: IllegalStateException) {
            Log.w("EscapeTitanicAudio", "SoundPool.stop failed for stream " + streamId, stop)
            false
        }
    }

    fun pauseSoundEffect(streamId: Int): Boolean {
        var exists = false
        synchronized(lock) {
            val entry = activeStreams[streamId]
            if (entry != null) {
                exists = true
                // Progress is added before paused is set, because updateProgressLocked only
                // accumulates for entries that are not paused.
                if (!entry.paused) {
                    updateProgressLocked(entry)
                    entry.paused = true
                    cancelCompletionLocked(entry)
                }
            }
        }
        return try {
            soundPool.pause(streamId)
            exists
        } catch (pause: IllegalStateException) {
            Log.w("EscapeTitanicAudio", "SoundPool.pause failed for stream " + streamId, pause)
            false
        }
    }

    /**
     * Restarts the clock and reschedules completion for the remaining length only if the entry was
     * paused; resuming a playing stream changes no state.
     */
    fun resumeSoundEffect(streamId: Int): Boolean {
        var exists = false
        synchronized(lock) {
            val entry = activeStreams[streamId]
            if (entry != null) {
                exists = true
                if (entry.paused) {
                    entry.paused = false
                    entry.lastStartTimestampMs = SystemClock.elapsedRealtime()
                    if (!entry.infinite) {
                        scheduleCompletionLocked(entry)
                    }
                }
            }
        }
        return try {
            soundPool.resume(streamId)
            exists
        } catch (resume: IllegalStateException) {
            Log.w("EscapeTitanicAudio", "SoundPool.resume failed for stream " + streamId, resume)
            false
        }
    }

    /**
     * Not checked against activeStreams, so it returns true for any id unless SoundPool throws.
     */
    fun setVolume(streamId: Int, leftVolume: Float, rightVolume: Float): Boolean {
        return try {
            soundPool.setVolume(streamId, clampVolume(leftVolume), clampVolume(rightVolume))
            true
        } catch (volume: IllegalStateException) {
            Log.w("EscapeTitanicAudio", "SoundPool.setVolume failed for stream " + streamId, volume)
            false
        }
    }

    /**
     * Returns false without touching SoundPool when the stream is not tracked.
     */
    fun setRate(streamId: Int, playbackRate: Float): Boolean {
        val clamped = clampRate(playbackRate)
        synchronized(lock) {
            val entry = activeStreams[streamId] ?: return false
            if (!entry.infinite) {
                // Progress up to now is counted at the old rate before the new rate takes effect.
                updateProgressLocked(entry)
                cancelCompletionLocked(entry)
            }
            entry.playbackRate = clamped
            // A paused stream keeps its new rate and is rescheduled when resumed.
            if (!entry.infinite && !entry.paused) {
                scheduleCompletionLocked(entry)
            }
        }
        return try {
            soundPool.setRate(streamId, clamped)
            true
        } catch (setRate: IllegalStateException) {
            Log.w("EscapeTitanicAudio", "SoundPool.setRate failed for stream " + streamId, setRate)
            false
        }
    }

    /**
     * Only entries that onAppPause paused are marked playing again; those paused through
     * pauseSoundEffect stay paused, as autoResume leaves them.
     */
    fun onAppResume() {
        try {
            // The pool is resumed before the entries are updated; an exception from autoResume is
            // ignored.
            soundPool.autoResume()
        } catch (_: Throwable) {
        }
        synchronized(lock) {
            val now = SystemClock.elapsedRealtime()
            for (entry in activeStreams.values) {
                if (entry.pausedForLifecycle) {
                    entry.pausedForLifecycle = false
                    entry.paused = false
                    // Progress was saved in onAppPause, so the clock restarts here and completion
                    // covers only the remainder.
                    entry.lastStartTimestampMs = now
                    if (!entry.infinite) {
                        scheduleCompletionLocked(entry)
                    }
                }
            }
        }
    }

    /**
     * Every entry is marked paused and its completion cancelled, infinite ones included; only
     * finite playing ones add their progress. Those that were playing are marked for onAppResume.
     */
    fun onAppPause() {
        synchronized(lock) {
            val now = SystemClock.elapsedRealtime()
            for (entry in activeStreams.values) {
                if (!entry.paused && !entry.infinite) {
                    // The shared timestamp gives every entry the same end point for its progress.
                    updateProgressLocked(entry, now)
                }
                // Already-paused entries are left unmarked, so onAppResume keeps them paused.
                if (!entry.paused) entry.pausedForLifecycle = true
                entry.paused = true
                cancelCompletionLocked(entry)
            }
        }
        try {
            soundPool.autoPause()
        } catch (_: Throwable) {
        }
    }

    /**
     * Cancels timers, closes and deletes pending staged files without releasing their latches,
     * clears all maps, then drops every queued callback before releasing the pool. The engine is
     * not usable afterwards.
     */
    fun shutdown() {
        synchronized(lock) {
            for (entry in activeStreams.values) {
                cancelCompletionLocked(entry)
            }
            activeStreams.clear()
            for (pending in pendingLoads.values) {
                cleanupPendingLoad(pending, true, false)
            }
            pendingLoads.clear()
            samples.clear()
        }
        // Also removes immediate completion posts, which scheduleCompletionLocked does not track
        // in completionRunnable.
        completionHandler.removeCallbacksAndMessages(null)
        soundPool.setOnLoadCompleteListener(null)
        soundPool.release()
    }

    /**
     * By default closes the descriptor, deletes the file and releases the latch. Failure paths
     * inside the lock pass signal=false because no one is waiting yet.
     */
    private fun cleanupPendingLoad(pending: PendingSoundEffectLoad, deleteFile: Boolean = true, signal: Boolean = true) {
        try {
            pending.parcel.close()
        } catch (closeError: IOException) {
            Log.v("EscapeTitanicAudio", "Failed to close staged PCM descriptor", closeError)
        }
        if (deleteFile && !pending.stagedFile.delete()) {
            Log.v("EscapeTitanicAudio", "Unable to delete staged sound effect " + pending.stagedFile.absolutePath)
        }
        if (signal) {
            pending.latch.countDown()
        }
    }

    // Wraps raw mono 16-bit PCM in a minimal WAV header so SoundPool can decode it.
    private fun buildWaveContainer(pcmData: ByteArray, sampleRate: Int): ByteArray {
        val dataLength = pcmData.size
        // The header is 44 bytes, and the RIFF size field counts everything after its first 8
        // bytes, which is 36 plus the data length.
        val buffer = ByteBuffer.allocate(44 + dataLength).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray(Charsets.US_ASCII))
        buffer.putInt(36 + dataLength)
        buffer.put("WAVE".toByteArray(Charsets.US_ASCII))
        buffer.put("fmt ".toByteArray(Charsets.US_ASCII))
        buffer.putInt(16)
        // Format tag 1 is uncompressed PCM, followed by a channel count of 1.
        buffer.putShort(1)
        buffer.putShort(1)
        buffer.putInt(sampleRate)
        // Byte rate and block align follow from 2 bytes per frame; 44100 Hz gives 88200 bytes per
        // second.
        buffer.putInt(sampleRate * 2)
        buffer.putShort(2)
        buffer.putShort(16)
        buffer.put("data".toByteArray(Charsets.US_ASCII))
        buffer.putInt(dataLength)
        buffer.put(pcmData)
        return buffer.array()
    }

    /**
     * Callers must hold lock. Schedules handleStreamComplete after the remaining content time
     * divided by the rate and resets the start timestamp so later progress counts from now.
     */
    private fun scheduleCompletionLocked(entry: ActiveSoundEffectStream) {
        if (entry.infinite || entry.paused) {
            return
        }
        val remaining = max(0.0, entry.totalDurationMs - entry.playedDurationMs)
        if (remaining <= 0.0) {
            // Nothing remains to play, so completion is posted at once without being stored for
            // cancellation.
            completionHandler.post { handleStreamComplete(entry.streamId) }
            return
        }
        // For example, 1500 ms remaining at rate 2.0 gives 750 ms; a non-positive rate is treated
        // as 1. The posted delay is at least 1 ms.
        val delay = (remaining / (if (entry.playbackRate > 0.0f) entry.playbackRate else 1.0f)).roundToLong()
        val runnable = Runnable { handleStreamComplete(entry.streamId) }
        entry.completionRunnable = runnable
        entry.lastStartTimestampMs = SystemClock.elapsedRealtime()
        completionHandler.postDelayed(runnable, delay.coerceAtLeast(1L))
    }

    /**
     * Callers must hold lock. Clearing the field makes a repeated cancel do nothing.
     */
    private fun cancelCompletionLocked(entry: ActiveSoundEffectStream) {
        val runnable = entry.completionRunnable ?: return
        completionHandler.removeCallbacks(runnable)
        entry.completionRunnable = null
    }

    /**
     * Callers must hold lock. Adds wall time scaled by rate to playedDurationMs, capped at the
     * total. For example, 400 ms at rate 1.5 adds 600 ms of content.
     */
    private fun updateProgressLocked(entry: ActiveSoundEffectStream, nowMs: Long = SystemClock.elapsedRealtime()) {
        if (entry.infinite) {
            entry.lastStartTimestampMs = nowMs
            return
        }
        // A paused entry only moves its timestamp, so time spent paused is never counted.
        if (!entry.paused) {
            val elapsed = max(0L, nowMs - entry.lastStartTimestampMs)
            if (elapsed > 0L) {
                entry.playedDurationMs += elapsed.toDouble() * entry.playbackRate
                if (entry.playedDurationMs > entry.totalDurationMs) {
                    entry.playedDurationMs = entry.totalDurationMs
                }
            }
            entry.lastStartTimestampMs = nowMs
        } else {
            entry.lastStartTimestampMs = nowMs
        }
    }

    /**
     * Does nothing when the entry was already removed by stop, unload or shutdown, so stale
     * runnables are harmless.
     */
    private fun handleStreamComplete(streamId: Int) {
        val channel: Int
        synchronized(lock) {
            val entry = activeStreams.remove(streamId) ?: return
            channel = entry.channelIndex
            cancelCompletionLocked(entry)
        }
        try {
            soundPool.stop(streamId)
        } catch (_: Throwable) {
        }
        try {
            // The report is made after the lock is released, with the channel saved from the
            // entry.
            AudioService.nativeOnSoundEffectStreamComplete(channel, streamId)
        } catch (notify: Throwable) {
            Log.e("EscapeTitanicAudio", "Failed to notify native sound completion", notify)
        }
    }

    private fun clampVolume(volume: Float): Float {
        return volume.coerceIn(0.0f, 1.0f)
    }

    private fun clampRate(rate: Float): Float {
        // 0.5 to 2.0 is the playback rate range SoundPool accepts.
        return rate.coerceIn(0.5f, 2.0f)
    }
}
