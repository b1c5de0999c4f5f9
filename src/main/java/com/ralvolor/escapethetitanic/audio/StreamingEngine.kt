/*
 * Builds a fixed list of StreamingChannel objects once and forwards each caller command to one of
 * them by index. Focus, lifecycle and shutdown events go to every channel in list order. Each
 * per-index method looks its channel up through channelOrNull. An out-of-range index is logged and
 * reported as false instead of throwing. All channels share the one completion callback passed in.
 */
package com.ralvolor.escapethetitanic.audio

import android.util.Log

class StreamingEngine(
    requestedChannels: Int,
    private val completionCallback: (Int) -> Unit
) {
    /**
     * At least one channel is always built, so a request of 0 or -3 yields a single channel at
     * index 0.
     */
    private val channels = List(requestedChannels.coerceAtLeast(1)) { channelIndex ->
        StreamingChannel(channelIndex, completionCallback)
    }

    /**
     * Taken from the built list rather than the request, so it reflects the clamping above and
     * bounds channelOrNull.
     */
    val channelCount: Int = channels.size

    /**
     * Returns whatever configureBuffer reports, or false when the index is rejected before the
     * channel is touched.
     */
    @Throws(CloneNotSupportedException::class)
    fun loadChannelFromPcm16(
        channelIndex: Int,
        pcm16Data: ByteArray,
        sampleRate: Int,
        channelCount: Int,
        repeatCount: Int
    ): Boolean {
        val channel = channelOrNull(channelIndex) ?: return false
        return channel.configureBuffer(pcm16Data, sampleRate, channelCount, repeatCount)
    }

    fun playChannel(channelIndex: Int): Boolean {
        val channel = channelOrNull(channelIndex) ?: return false
        return channel.playFromStart()
    }

    fun pauseChannel(channelIndex: Int): Boolean {
        val channel = channelOrNull(channelIndex) ?: return false
        return channel.pausePlayback()
    }

    fun resumeChannel(channelIndex: Int): Boolean {
        val channel = channelOrNull(channelIndex) ?: return false
        return channel.resumePlayback()
    }

    fun stopChannel(channelIndex: Int): Boolean {
        val channel = channelOrNull(channelIndex) ?: return false
        return channel.stopPlayback()
    }

    fun setChannelVolume(channelIndex: Int, leftVolume: Float, rightVolume: Float): Boolean {
        val channel = channelOrNull(channelIndex) ?: return false
        return channel.setVolume(leftVolume, rightVolume)
    }

    fun onAudioFocusLost() {
        channels.forEach { channel -> channel.onAudioFocusLost() }
    }

    fun onAudioFocusGained() {
        channels.forEach { channel -> channel.onAudioFocusGained() }
    }

    fun onAudioFocusDuckRequested() {
        channels.forEach { channel -> channel.onAudioFocusDuckRequested() }
    }

    fun onAppResume() {
        channels.forEach { channel -> channel.onAppResume() }
    }

    fun onAppPause() {
        channels.forEach { channel -> channel.onAppPause() }
    }

    /**
     * Calls release on every channel.
     */
    fun shutdown() {
        channels.forEach { channel -> channel.release() }
    }

    private fun channelOrNull(channelIndex: Int): StreamingChannel? {
        // The valid range is 0 until channelCount, so with 4 channels an index of 4 or -1 logs a
        // warning and returns null.
        if (channelIndex !in 0..<channelCount) {
            Log.w("EscapeTitanicAudio", "Streaming channel index out of range: $channelIndex")
            return null
        }
        return channels[channelIndex]
    }
}
