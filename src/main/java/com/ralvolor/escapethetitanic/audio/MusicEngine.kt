/*
 * Owns a fixed list of MusicChannel objects, at least one, which share a single game-music
 * AudioAttributes, and routes indexed commands to them. Each per-channel call goes through
 * withChannel, which returns false for a bad index and otherwise passes on the channel's own
 * result. Lifecycle and focus events fan out to every channel in list order. A channel's
 * completion is forwarded to AudioService.nativeOnMusicChannelComplete, and any error there is
 * logged rather than thrown.
 */
package com.ralvolor.escapethetitanic.audio

import android.content.Context
import android.media.AudioAttributes
import android.util.Log

class MusicEngine(
    context: Context,
    requestedChannels: Int,
) {
    private val appContext = context.applicationContext
    private val audioAttributes: AudioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_GAME)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build()

    /**
     * Zero or negative requests become one channel, so the list is never empty.
     */
    val channelCount: Int = requestedChannels.coerceAtLeast(1)

    /**
     * Each channel's index equals its list position, so the index reported on completion addresses
     * the same channel in later calls.
     */
    private val channels: List<MusicChannel> = List(channelCount) { index ->
        MusicChannel(index, audioAttributes) { completedIndex ->
            try {
                // Errors from the native notification are caught here, so they never reach the
                // MediaPlayer completion path.
                AudioService.nativeOnMusicChannelComplete(completedIndex)
            } catch (error: Throwable) {
                Log.e("EscapeTitanicAudio", "Failed to notify native music completion", error)
            }
        }
    }

    fun loadChannelFromFile(channelIndex: Int, filePath: String): Boolean {
        // An empty path is rejected before the index lookup, so it returns false without logging
        // an out-of-range warning.
        if (filePath.isEmpty()) {
            return false
        }
        return withChannel(channelIndex) { channel ->
            channel.loadFromFile(filePath)
        }
    }

    fun unloadChannel(channelIndex: Int): Boolean = withChannel(channelIndex) { channel ->
        channel.unload()
    }

    fun playChannel(channelIndex: Int): Boolean = withChannel(channelIndex) { channel ->
        channel.playFromBeginning()
    }

    fun pauseChannel(channelIndex: Int): Boolean = withChannel(channelIndex) { channel ->
        channel.pausePlayback()
    }

    fun resumeChannel(channelIndex: Int): Boolean = withChannel(channelIndex) { channel ->
        channel.resumePlayback()
    }

    fun stopChannel(channelIndex: Int): Boolean = withChannel(channelIndex) { channel ->
        channel.stopPlayback()
    }

    fun setChannelLooping(channelIndex: Int, looping: Boolean): Boolean = withChannel(channelIndex) { channel ->
        channel.setLooping(looping)
    }

    fun setChannelVolume(channelIndex: Int, leftVolume: Float, rightVolume: Float): Boolean = withChannel(channelIndex) { channel ->
        channel.setVolume(leftVolume, rightVolume)
    }

    fun onAudioFocusLost() {
        channels.forEach { it.onAudioFocusLost() }
    }

    fun onAudioFocusGained() {
        channels.forEach { it.onAudioFocusGained() }
    }

    fun onAudioFocusDuckRequested() {
        channels.forEach { it.onAudioFocusDuckRequested() }
    }

    fun onAppResume() {
        channels.forEach { it.onAppResume() }
    }

    fun onAppPause() {
        channels.forEach { it.onAppPause() }
    }

    fun shutdown() {
        // Releases every channel's MediaPlayer; the list is never rebuilt, so released channels
        // stay in place.
        channels.forEach { it.release() }
    }

    private inline fun withChannel(channelIndex: Int, block: (MusicChannel) -> Boolean): Boolean {
        // getOrNull covers both negative and too-large indexes, e.g. with a count of 2, index 2 or
        // -1 yields null.
        val channel = channels.getOrNull(channelIndex)
        if (channel == null) {
            Log.w("EscapeTitanicAudio", "Music channel index $channelIndex out of range (count=$channelCount)")
            return false
        }
        return block(channel)
    }
}
