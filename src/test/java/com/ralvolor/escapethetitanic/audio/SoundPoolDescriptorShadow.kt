package com.ralvolor.escapethetitanic.audio

import android.media.SoundPool
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSoundPool
import java.io.FileDescriptor
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * Host part of SoundPool that ShadowSoundPool lacks: a descriptor load gets a fresh sample id and
 * completes (status 0) at once on another thread, as the framework's decoder does for a small
 * effect; load returns when that completion has run or waits for a lock. Unload answers whether
 * the id was loaded; each play gets a fresh stream id.
 */
@Implements(SoundPool::class)
class SoundPoolDescriptorShadow : ShadowSoundPool() {
    private val streams = AtomicInteger()
    private val loaded = mutableSetOf<Int>()
    private val paths = AtomicInteger()

    @Implementation
    protected fun load(fd: FileDescriptor, offset: Long, length: Long, priority: Int): Int {
        val path = "fd:${paths.incrementAndGet()}"
        val id = super.load(path, priority)
        loaded += id
        val done = thread(isDaemon = true) { notifyPathLoaded(path, true) }
        while (done.isAlive && done.state != Thread.State.BLOCKED) Thread.sleep(1)
        return id
    }

    @Implementation
    protected fun unload(id: Int) = loaded.remove(id)

    override fun _play(soundId: Int, left: Float, right: Float, priority: Int, loop: Int, rate: Float): Int {
        super._play(soundId, left, right, priority, loop, rate)
        last = Playback(soundId, left, right, priority, loop, rate)
        return streams.incrementAndGet()
    }

    companion object {
        /** The last play, as SoundPool received it. */
        @Volatile var last: Playback? = null
    }
}
