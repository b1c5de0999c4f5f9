package com.ralvolor.escapethetitanic.audio

/**
 * Milliseconds, so 2_000L is two seconds.
 */
private const val SOUNDPOOL_LOAD_TIMEOUT_MS: Long = 2_000L

private const val AUDIO_FOCUS_DUCK_ATTENUATION = 0.2f
