/*
 * Drives MainActivity under Robolectric against the stub media host and checks each behaviour
 * through the Compose tree and the activity's PlayerViewModel. The companion builds the media
 * folder and starts the host once per class, so the tracks sort as Alpha.wav, Beta.v2.mix, Gamma
 * and the clip ids run 1 to 5 in that order. Each UI test first calls launch or launchPlaying,
 * which set the lateinit scenario and vm. Time passes only through advance and until, which step
 * Robolectric's clock in 10 ms slices. A test that stops the host or adds a context to it restores
 * it, because later tests share it.
 */
package com.melnorix.clipbeat

import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.sun.net.httpserver.HttpServer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.MediaHost

/** Each job through MainActivity, against the stub media host on a media folder made here. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayingAudioTrack::class])
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var vm: PlayerViewModel

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Fetches the PlayerViewModel scoped to the launched activity, so assertions read the same
        // state the screen shows.
        scenario.onActivity { vm = ViewModelProvider(it)[PlayerViewModel::class.java] }
    }

    private fun launchPlaying() {
        launch()
        // Waiting for both playback and lyrics lets each test start from a fully loaded first
        // clip.
        until { vm.player.isPlaying && vm.lyrics.value.isNotEmpty() }
    }

    @After
    fun close() {
        // Tests such as formatTimeKeepsCountingMinutesPastAnHour never launch, so the scenario may
        // be unset.
        if (::scenario.isInitialized) scenario.close()
    }

    private fun until(ms: Long = 5000, done: () -> Boolean) {
        // Checks before every 10 ms step, so the default 5000 ms allows 500 checks before failing.
        repeat((ms / 10).toInt()) { if (done()) return; advance(10) }
        fail("not reached in $ms ms")
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun shows(text: String) = compose.onNodeWithText(text).assertExists()
    /**
     * Targets the one node exposing SetProgress, the seek slider, and sets it to a position in ms.
     */
    private fun seek(ms: Float) = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        .performSemanticsAction(SemanticsActions.SetProgress) { it(ms) }
    private fun at() = vm.currentTrackIndex.value to vm.currentClipIndex.value
    private fun screenOn(): Boolean {
        var on = false
        // Reads the window flag inside onActivity, on the activity's thread.
        scenario.onActivity { on = it.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        return on
    }

    @Test
    fun startStreamsFirstClipOfFirstTrackWithItsLyrics() {
        launchPlaying()
        shows("Alpha")
        shows("a1")
        shows("a1 one")
        // Clip id 1 is a1.x.wav, the first clip of the first sorted track.
        assertEquals("${baseUrl}api/stream/1", vm.player.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test
    fun unreachableTrackListShowsBannerAndTapFetchesAgain() {
        host.stop(0)
        launch()
        until { vm.errorMessage.value != null }
        shows("Select Track")
        shows("Clips")
        // Restarted on the old port so the base URL already set in the system property still
        // reaches it.
        host = MediaHost.start(media, port)
        click("No internet connection. Tap to retry.")
        until { vm.lyrics.value.isNotEmpty() }
        shows("Alpha")
        compose.onNodeWithText("No internet connection. Tap to retry.").assertDoesNotExist()
    }

    @Test
    fun playbackErrorShowsBannerAndTapPlaysAgain() {
        val wav = media.resolve("Alpha.wav/a1.x.wav")
        // The host indexed clip paths at start, so with the file moved away, stream 1 fails with a
        // 404 until the file is moved back.
        val away = Files.move(wav, media.resolve("a1.away"))
        launch()
        until(8000) { vm.errorMessage.value != null }
        Files.move(away, wav)
        click("Network error during playback. Tap to retry.")
        until { vm.player.isPlaying }
        assertNull(vm.errorMessage.value)
    }

    @Test
    fun pickingTrackFromMenuLoadsItsFirstClip() {
        launchPlaying()
        click("a1")
        click("a2")
        click("Alpha")
        shows("Gamma")
        click("Beta.v2")
        assertEquals(1 to 0, at())
        shows("Beta.v2.mix")
        shows("b1")
        until { vm.lyrics.value.firstOrNull()?.text == "b1 one" }
    }

    @Test
    fun pickingClipFromMenuLoadsIt() {
        launchPlaying()
        click("a1")
        click("a2")
        assertEquals(0 to 1, at())
        until { vm.lyrics.value.firstOrNull()?.text == "a2 one" }
        shows("a2 one")
    }

    @Test
    fun lyricsTurnSecondsToMsAndBrToLineBreaksAndFollowPlayback() {
        launchPlaying()
        assertEquals(listOf(0L, 500L, 1000L), vm.lyrics.value.map { it.timeMs })
        shows("a1 two\nmore")
        compose.onNodeWithText("a1 three").assertDoesNotExist()
        until { vm.activeLyricIndex.value == 1 }
        until { vm.activeLyricIndex.value == 2 }
        compose.onNodeWithText("a1 three").assertIsDisplayed()
    }

    @Test
    fun failingLyricsRequestLeavesOneLine() {
        launchPlaying()
        click("◀◀")
        // From the first clip, ◀◀ wraps to g2, which has no lyrics file, so the host answers 404.
        until { vm.lyrics.value.size == 1 }
        shows("Failed to load lyrics")
    }

    @Test
    fun lyricsOfAnEarlierClipArrivingLateAreDropped() {
        val late = CountDownLatch(1)
        // This context is more specific than /api/, so it overrides lyrics for clip 2 and holds
        // the reply until the latch is released.
        host.createContext("/api/lyrics/2") {
            late.await(5, TimeUnit.SECONDS)
            it.sendResponseHeaders(200, 0)
            it.responseBody.use { body -> body.write("[{\"timeId\":0,\"textId\":\"a2 late\"}]".toByteArray()) }
        }
        try {
            launchPlaying()
            click("a1")
            click("a2")
            // While clip 2's reply is held, no lyrics are shown and no line is active.
            assertEquals(listOf<LyricLine>(), vm.lyrics.value)
            assertEquals(-1, vm.activeLyricIndex.value)
            click("▶▶")
            until { vm.lyrics.value.firstOrNull()?.text == "b1 one" }
            late.countDown()
            advance(500)
            shows("b1 one")
            compose.onNodeWithText("a2 late").assertDoesNotExist()
        } finally {
            // Removing the context restores the normal /api/ handler for later tests.
            host.removeContext("/api/lyrics/2")
        }
    }

    @Test
    fun playPauseButtonTogglesPlayback() {
        launchPlaying()
        click("Pause")
        shows("Play")
        assertFalse(vm.player.isPlaying)
        click("Play")
        until { vm.player.isPlaying }
        shows("Pause")
    }

    @Test
    fun seekSliderMovesPlaybackAndTimesShowIt() {
        launchPlaying()
        seek(1500f)
        advance(100)
        // A window of 400 ms after the 1500 ms seek allows for the 100 ms advance plus clock
        // steps.
        assertTrue(vm.player.currentPosition in 1500..1900)
        shows("00:01")
        // 00:01 is the position and 00:02 is the 2 s clip length.
        shows("00:02")
    }

    @Test
    fun formatTimeKeepsCountingMinutesPastAnHour() {
        // 3,725,000 ms is 3725 s, which is 62 minutes and 5 seconds.
        assertEquals("62:05", formatTime(3_725_000))
    }

    @Test
    fun arrowsStepThroughClipsWrappingAcrossTracks() {
        launchPlaying()
        click("◀◀")
        // From (0,0), ◀◀ wraps to the last clip of the last track, and three ▶▶ then go (0,0),
        // (0,1), (1,0).
        assertEquals(2 to 1, at())
        click("▶▶")
        click("▶▶")
        click("▶▶")
        assertEquals(1 to 0, at())
        click("◀◀")
        assertEquals(0 to 1, at())
        shows("a2")
    }

    @Test
    fun loopButtonCyclesModesAndAllGoesOnToNextClip() {
        launchPlaying()
        click("All")
        click("Track")
        click("Clip")
        // The label cycles All, Track, Clip and is back at All, so reaching the clip end moves on
        // to the next clip.
        shows("All")
        seek(1900f)
        until { at() == 0 to 1 }
    }

    @Test
    fun clipEndFollowsLoopMode() {
        launchPlaying()
        click("▶▶")
        seek(1900f)
        // In All mode, the end of a track's last clip goes on to the next track, and the end of
        // the last track wraps to (0,0).
        until { at() == 1 to 0 }
        click("▶▶")
        click("▶▶")
        seek(1900f)
        until { at() == 0 to 0 }
        click("All")
        click("▶▶")
        seek(1900f)
        // In Track mode, the end of a2 wraps to the first clip of the same track.
        until { at() == 0 to 0 }
        click("Track")
        until { vm.player.isPlaying }
        seek(1900f)
        // In Clip mode, the end restarts the same clip near zero.
        until { vm.player.currentPosition < 500 }
        assertEquals(0 to 0, at())
    }

    @Test
    fun tappedLyricLineLoopsWithItsHighlightUntilTappedAgain() {
        launchPlaying()
        click("a1 two\nmore")
        // Gives the tap's seek to 500 ms time to settle before the 1.5 s check that the line stays
        // active.
        advance(60)
        repeat(150) {
            advance(10)
            assertEquals(1, vm.activeLyricIndex.value)
            assertTrue(vm.player.currentPosition < 1500)
        }
        assertTrue(vm.player.currentPosition >= 500)
        click("a1 two\nmore")
        until { vm.activeLyricIndex.value == 2 }
    }

    @Test
    fun lastLineLoopsToClipEndAndLoadingClipEndsLoop() {
        launchPlaying()
        until { vm.activeLyricIndex.value == 2 }
        click("a1 three")
        advance(2500)
        assertEquals(0 to 0, at())
        // The last line loops from 1000 ms to the clip's end, so 2.5 s later it is still on clip
        // (0,0).
        assertTrue(vm.player.currentPosition >= 1000)
        click("▶▶")
        assertNull(vm.aBLoopStartMs)
        assertEquals(-1, vm.loopedLineIndex)
    }

    @Test
    fun creditsDialogOpensAndAwesomeClosesIt() {
        launch()
        click("™")
        shows("Credits")
        click("Awesome")
        compose.onNodeWithText("Credits").assertDoesNotExist()
    }

    @Test
    fun screenStaysOnOnlyWhilePlaying() {
        launchPlaying()
        compose.waitForIdle()
        assertTrue(screenOn())
        click("Pause")
        compose.waitForIdle()
        assertFalse(screenOn())
    }

    @Test
    fun absoluteUrlDropsEveryParentStep() {
        // Expects every ".." segment to be dropped rather than resolved against the path.
        assertEquals("${baseUrl}api/stream/7", RetrofitClient.getAbsoluteUrl("api/../../stream/", "7"))
    }

    companion object {
        private val media: Path = Files.createTempDirectory("media")
        private lateinit var host: HttpServer
        /**
         * Both getters read the current host, so they follow a restart.
         */
        private val port get() = host.address.port
        private val baseUrl get() = "http://127.0.0.1:$port/"

        /** A 2 s silent 8 kHz 16-bit mono WAV and, unless lyrics is false, its lyrics file. */
        private fun clip(track: String, name: String, lyrics: Boolean = true) {
            val dir = Files.createDirectories(media.resolve(track))
            // 32000 bytes is 2 s of 8000 Hz 16-bit mono, which gives a byte rate of 16000 and a
            // block align of 2 in the header below.
            val size = 32000
            Files.write(dir.resolve("$name.wav"), ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".toByteArray()).putInt(36 + size).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(size).array())
            // Lyric texts take the name before the first dot, so a1.x gets lines like "a1 one".
            val clip = name.substringBefore(".")
            if (lyrics) Files.writeString(dir.resolve("$name.txt"), "0 $clip one\n0.5 $clip two<br>more\n1 $clip three\n")
        }

        @BeforeClass
        @JvmStatic
        fun startHost() {
            clip("Alpha.wav", "a1.x")
            clip("Alpha.wav", "a2")
            clip("Beta.v2.mix", "b1")
            clip("Gamma", "g1")
            // Dotted folder and file names test name handling, and g2 gets no lyrics file so its
            // lyrics request fails.
            clip("Gamma", "g2", lyrics = false)
            host = MediaHost.start(media, 0)
            // Set once here, before any test launches MainActivity.
            System.setProperty("clipbeat.baseUrl", baseUrl)
        }

        @AfterClass
        @JvmStatic
        fun stopHost() = host.stop(0)
    }
}
