/*
 * Exercises the AudioService singleton under Robolectric across sound effects, music channels and
 * PCM streaming channels, and across the audio focus and activity lifecycle events that pause
 * them. Shadow hooks installed before each test record every created media player in creation
 * order and count the bytes written to audio tracks. The helpers build music files, streams and
 * marker events on top of those hooks. Each test initializes the service, marks the engine log,
 * advances the main looper clock and compares the native callbacks logged since the mark. Shutdown
 * after each test returns the service to the state where calls answer nothing.
 */
package com.ralvolor.escapethetitanic.audio

import android.media.AudioManager
import android.media.AudioTrack
import android.os.Looper
import com.ralvolor.escapethetitanic.EngineLog
import com.ralvolor.escapethetitanic.launchMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED
import org.robolectric.shadows.ShadowMediaPlayer.State.STARTED
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.lang.ref.WeakReference
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class AudioServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val s = AudioService
    /**
     * Filled by the create listener in creation order. The tests read players[i] as the player
     * behind music channel i.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()
    /**
     * Total PCM bytes written to any AudioTrack. stream() waits on it, and the background focus
     * test checks that it keeps growing.
     */
    private val written = AtomicInteger()
    /**
     * The last track that received data. It is set from whichever thread writes, hence volatile.
     */
    @Volatile private var track: AudioTrack? = null

    @Before
    fun hook() {
        // Registered before every test, so each player created and each buffer written during the
        // test is seen.
        ShadowMediaPlayer.setCreateListener { _, p -> players += p }
        ShadowAudioTrack.addAudioDataListener { t, b, _ -> track = t; written.addAndGet(b.size) }
    }

    @After
    fun end() = s.shutdown()

    /**
     * Passes n for all three counts; music and stream indexes must then lie in 0 to n-1, as the
     * refusal tests show. Marking afterwards keeps setup out of the compared log.
     */
    private fun init(n: Int = 2) {
        assertTrue(s.initialize(app, n, n, n))
        EngineLog.mark()
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun log() = EngineLog.since()

    private fun sfx(ch: Int, id: Int, loops: Int) = s.playSoundEffect(ch, id, loops, 1f, 1f, 1f)

    /**
     * Writes a one-byte file and registers it with the shadow player as 1000 ms long with no
     * preparation delay. A played track therefore completes after 1000 ms of looper time.
     */
    private fun music(ch: Int): Boolean {
        val f = File(app.filesDir, "m$ch.ogg").apply { writeText("x") }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.absolutePath), MediaInfo(1000, 0))
        return s.loadMusicChannelFromFile(ch, f.absolutePath)
    }

    /**
     * Waits for at least one full pass, polling up to 200 times every 10 ms. For 4000 bytes and 3
     * repeats, the target is the earlier count plus 12000. With repeats 0 the stream plays on
     * without end, so only the first pass is awaited. With finite repeats it waits 50 ms more and
     * demands the exact total, proving nothing is written beyond the repeats.
     */
    private fun stream(ch: Int, data: ByteArray, chans: Int, repeats: Int): AudioTrack {
        val want = written.get() + data.size * maxOf(repeats, 1)
        assertTrue(s.loadStreamingChannelFromPcm16(ch, data, 8000, chans, repeats))
        assertTrue(s.playStreamingChannel(ch))
        var n = 0
        while (written.get() < want && n++ < 200) Thread.sleep(10)
        if (repeats > 0) {
            Thread.sleep(50)
            assertEquals(want, written.get())
        }
        return track!!
    }

    // As the framework reports a reached marker: through postEventFromNative to the track's handler.
    private fun marker(t: AudioTrack) {
        AudioTrack::class.java.getDeclaredMethod(
            "postEventFromNative", Any::class.java, Int::class.java, Int::class.java, Int::class.java, Any::class.java,
        ).apply { isAccessible = true }.invoke(null, WeakReference(t), 3, 0, 0, null)
        // Runs the posted handler message, so the service's marker callback has finished before
        // the caller reads the log.
        idle(0)
    }

    @Test
    fun soundEffectLoadsPlaysClampedAndEnds() {
        init()
        val id = s.loadSoundEffectFromPcm16(ByteArray(200), 1000)
        assertTrue(id > 0)
        assertEquals(0, app.cacheDir.list()!!.count { it.endsWith(".wav") })
        // Volumes 2 and -1 are clamped to 1 and 0, and rate 9 to 2. The 200-byte sample is 100
        // 16-bit samples at 1000 Hz, so it lasts 100 ms. Loops 1 plays it twice, 200 ms, which
        // rate 2 halves to 100 ms: hence nothing at 99 ms and the completion at 100 ms.
        val st = s.playSoundEffect(3, id, 1, 2f, -1f, 9f)
        assertTrue(st > 0)
        val p = SoundPoolDescriptorShadow.last!!
        assertEquals(listOf(1f, 0f, 2f), listOf(p.leftVolume, p.rightVolume, p.rate))
        idle(99)
        assertEquals(listOf<String>(), log())
        idle(1)
        assertEquals(listOf("nativeOnSoundEffectStreamComplete 3 $st"), log())
    }

    @Test
    fun soundEffectStreamRules() {
        init()
        // Empty input is refused with id 0, and 0 is not a sample or stream id that play or unload
        // accept.
        assertEquals(0, s.loadSoundEffectFromPcm16(ByteArray(0), 1000))
        assertEquals(0, s.playSoundEffect(0, 0, 0, 1f, 1f, 1f))
        assertFalse(s.unloadSoundEffectSample(0))
        val id = s.loadSoundEffectFromPcm16(ByteArray(200), 1000)
        val a = sfx(1, id, 0)
        val b = sfx(2, id, -1)
        val c = sfx(4, id, 0)
        // A rate of 0 is accepted, and c still completes before 599 ms.
        assertTrue(s.setSoundEffectStreamRate(c, 0f))
        idle(40)
        // At this point a has played 40 of its 100 ms. The 500 ms spent paused do not count, so
        // after resuming at 540 ms it ends at 600, not at 599.
        assertTrue(s.pauseSoundEffectStream(a))
        idle(500)
        assertTrue(s.resumeSoundEffectStream(a))
        idle(59)
        assertEquals(listOf("nativeOnSoundEffectStreamComplete 4 $c"), log())
        idle(1)
        assertEquals("nativeOnSoundEffectStreamComplete 1 $a", log().last())
        // Stopping the endless b succeeds only once. A stopped stream logs no completion, as the
        // final count of 2 shows.
        assertTrue(s.stopSoundEffectStream(b))
        assertFalse(s.stopSoundEffectStream(b))
        val d = sfx(5, id, -1)
        // After the unload, d refuses pause, resume and rate changes, and the unloaded id plays
        // nothing.
        assertTrue(s.unloadSoundEffectSample(id))
        assertFalse(s.pauseSoundEffectStream(d))
        assertFalse(s.resumeSoundEffectStream(d))
        assertFalse(s.setSoundEffectStreamRate(d, 1f))
        assertTrue(s.setSoundEffectStreamVolume(d, 1f, 1f))
        assertEquals(0, sfx(1, id, 0))
        assertEquals(2, log().size)
    }

    @Test
    fun musicPlaysPausesAndEnds() {
        init()
        assertTrue(music(1))
        assertTrue(s.playMusicChannel(1))
        assertTrue(s.pauseMusicChannel(1))
        assertEquals(PAUSED, players[1].state)
        assertTrue(s.resumeMusicChannel(1))
        assertEquals(STARTED, players[1].state)
        // The shadow track lasts 1000 ms, so 1001 ms of looper time reaches its end and logs
        // exactly one completion.
        idle(1001)
        assertEquals(listOf("nativeOnMusicChannelComplete 1"), log())
        // While looping, 3000 ms pass without a further completion, and stop leaves the shadow
        // player PAUSED rather than stopped.
        assertTrue(s.setMusicChannelLooping(1, true))
        assertTrue(s.playMusicChannel(1))
        idle(3000)
        assertTrue(s.stopMusicChannel(1))
        assertEquals(PAUSED, players[1].state)
        assertEquals(1, log().size)
    }

    @Test
    fun musicRefusesMissingFilesAndBadIndexes() {
        init()
        // Each of these is refused: a missing file, a blank path, an unloaded channel, an index
        // equal to the channel count, and a negative index.
        assertFalse(s.loadMusicChannelFromFile(0, File(app.filesDir, "none.ogg").path))
        assertFalse(s.loadMusicChannelFromFile(0, " "))
        assertFalse(s.playMusicChannel(0))
        assertFalse(music(2))
        assertFalse(s.setMusicChannelVolume(-1, 1f, 1f))
    }

    @Test
    fun streamWritesRepeatsAndEndsOnce() {
        init()
        // 4000 stereo bytes three times, so the helper waits for 12000 bytes. Two marker events
        // still give a single completion.
        val t = stream(1, ByteArray(4000), 2, 3)
        marker(t)
        marker(t)
        assertEquals(listOf("nativeOnStreamingChannelComplete 1"), log())
    }

    @Test
    fun streamRules() {
        init()
        // Data must fill whole frames. 3 bytes are not a whole mono 16-bit frame, and 6 are not a
        // whole two-channel frame of 4 bytes.
        assertFalse(s.loadStreamingChannelFromPcm16(0, ByteArray(3), 8000, 1, 1))
        assertFalse(s.loadStreamingChannelFromPcm16(0, ByteArray(6), 8000, 2, 1))
        assertFalse(s.pauseStreamingChannel(0))
        assertFalse(s.playStreamingChannel(2))
        var t = stream(1, ByteArray(2000), 1, 1)
        assertTrue(s.stopStreamingChannel(1))
        assertFalse(s.stopStreamingChannel(1))
        // A marker arriving after stop logs nothing.
        marker(t)
        // With repeats 0 the stream keeps going, so its marker logs no completion. Pause and
        // resume each succeed only when they change the state.
        t = stream(0, ByteArray(2000), 1, 0)
        marker(t)
        assertTrue(s.pauseStreamingChannel(0))
        assertFalse(s.pauseStreamingChannel(0))
        assertTrue(s.resumeStreamingChannel(0))
        assertFalse(s.resumeStreamingChannel(0))
        assertEquals(listOf<String>(), log())
    }

    @Test
    fun focusPausesDucksAndRestores() {
        init()
        music(0)
        s.playMusicChannel(0)
        s.setMusicChannelVolume(0, 0.5f, 1f)
        val t = stream(0, ByteArray(2000), 1, 1)
        val am = shadowOf(app.getSystemService(AudioManager::class.java))
        val f = am.lastAudioFocusRequest.listener
        f.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertEquals(PAUSED, players[0].state)
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, t.playState)
        f.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(STARTED, players[0].state)
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, t.playState)
        // Ducking scales every volume by 0.2: music 0.5 and 1 become 0.1 and 0.2, and the stream's
        // 1 becomes 0.2. Regaining focus restores the earlier values.
        f.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        assertEquals(listOf(0.1f, 0.2f, 0.2f), vols(players[0], t))
        f.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(listOf(0.5f, 1f, 1f), vols(players[0], t))
    }

    private fun vols(p: ShadowMediaPlayer, t: AudioTrack) =
        listOf(p.leftVolume, p.rightVolume, Class.forName("android.media.PlayerBase").getDeclaredField("mLeftVolume").apply { isAccessible = true }.get(t))

    @Test
    fun appPauseResumesOnlyWhatPlayed() {
        // The activity is launched first, so c.pause and c.resume drive the lifecycle that the
        // service follows.
        val c = launchMain()
        init()
        music(0)
        music(1)
        s.playMusicChannel(0)
        val t = stream(0, ByteArray(2000), 1, 1)
        val u = stream(1, ByteArray(2000), 1, 1)
        s.pauseStreamingChannel(1)
        val id = s.loadSoundEffectFromPcm16(ByteArray(200), 1000)
        val e = sfx(6, id, 0)
        val g = sfx(7, id, 0)
        s.pauseSoundEffectStream(e)
        // App pause halts what is playing. Resume restarts only what was playing: music 1 stays
        // unplayed and stream 1 and effect e stay paused, so only g completes.
        c.pause()
        assertEquals(PAUSED, players[0].state)
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, t.playState)
        c.resume()
        assertEquals(STARTED, players[0].state)
        assertFalse(players[1].state == STARTED)
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, t.playState)
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, u.playState)
        idle(1000)
        assertEquals(listOf("nativeOnSoundEffectStreamComplete 7 $g"), log().filter { it.startsWith("nativeOnSound") })
    }

    @Test
    fun focusChangesInBackgroundWaitForResume() {
        val c = launchMain()
        init()
        music(0)
        s.playMusicChannel(0)
        val t = stream(0, ByteArray(2000), 1, 0)
        val f = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        f.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        // Focus regained while the app is paused does not restart playback; that waits for the
        // activity to resume.
        c.pause()
        f.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(PAUSED, players[0].state)
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, t.playState)
        c.resume()
        assertEquals(STARTED, players[0].state)
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, t.playState)
        // Even when loss and gain both happen in the background, the endless stream writes again
        // after resume, seen as byte growth over 100 ms.
        c.pause()
        f.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        f.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        c.resume()
        val w = written.get()
        Thread.sleep(100)
        assertTrue(written.get() > w)
    }

    @Test
    fun callsAnswerNothingWhenDownAndSecondInitKeepsCounts() {
        // Before initialize and after shutdown, these calls return 0 or false instead of acting.
        fun down() {
            assertEquals(0, s.loadSoundEffectFromPcm16(ByteArray(2), 1000))
            assertFalse(s.setSoundEffectStreamVolume(1, 1f, 1f))
            assertFalse(s.setMusicChannelLooping(0, true))
            assertFalse(s.setStreamingChannelVolume(0, 1f, 1f))
        }
        down()
        init(1)
        // The second initialize also reports true but keeps the first counts of one each. So index
        // 3 is refused and index 0 works.
        init(4)
        assertFalse(s.setMusicChannelLooping(3, true))
        assertFalse(s.setStreamingChannelVolume(3, 1f, 1f))
        assertTrue(s.setStreamingChannelVolume(0, 1f, 1f))
        s.shutdown()
        down()
    }
}
