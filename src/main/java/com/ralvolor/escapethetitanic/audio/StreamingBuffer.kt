/*
 * Carries one PCM clip together with its sample rate, channel layout, frame size and repeat plan.
 */
package com.ralvolor.escapethetitanic.audio

internal data class StreamingBuffer(
    val pcmData: ByteArray,
    val sampleRate: Int,
    val channelMask: Int,
    val channelCount: Int,
    val bytesPerFrame: Int,
    val frameCount: Int,
    val playIterations: Int,
    val infiniteLoop: Boolean
)
