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
 * completes (status 0) later on another thread, as the framework's decoder does, once the loader
 * waits for it; unload answers whether the id was loaded; each play gets a fresh stream id.
 */
@Implements(SoundPool::class)
class SoundPoolDescriptorShadow : ShadowSoundPool() {
    private val streams = AtomicInteger()
    private val loaded = mutableSetOf<Int>()
    private val paths = AtomicInteger()

    @Implementation
    protected fun load(fd: FileDescriptor, offset: Long, length: Long, priority: Int): Int {
        val path = "fd:${paths.incrementAndGet()}"
        val caller = Thread.currentThread()
        val id = super.load(path, priority)
        loaded += id
        thread(isDaemon = true) {
            var n = 0
            while (caller.state != Thread.State.TIMED_WAITING && n++ < 1000) Thread.sleep(1)
            notifyPathLoaded(path, true)
        }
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
