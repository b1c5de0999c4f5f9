package com.ralvolor.escapethetitanic.audio

/**
 * Tracks the runtime state of one active sound effect stream.
 */
internal data class ActiveSoundEffectStream(
    val streamId: Int,
    val channelIndex: Int,
    val sampleId: Int,
    val infinite: Boolean,
    var playbackRate: Float,
    val totalDurationMs: Double,
    var playedDurationMs: Double,
    var lastStartTimestampMs: Long,
    var paused: Boolean,
    var completionRunnable: Runnable?,
    var pausedForLifecycle: Boolean = false,
)
