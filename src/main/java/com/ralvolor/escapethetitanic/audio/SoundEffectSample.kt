/*
 * Holds a sample id with its rate, frame count and duration; ready is the only mutable field.
 */
package com.ralvolor.escapethetitanic.audio

internal data class SoundEffectSample(
    val sampleId: Int,
    val sampleRate: Int,
    val frameCount: Int,
    val durationMs: Double,
    var ready: Boolean,
)
