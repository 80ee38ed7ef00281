package com.melnorix.clipbeat

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.nio.file.Path
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.MediaHost

/**
 * The start command of the README, not a test: starts the stub media host on stubs/media, runs
 * MainActivity under Robolectric against it and prints what the screen shows as it plays.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayingAudioTrack::class])
class ClipBeatLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val host = MediaHost.start(Path.of("stubs/media"), 0)
        System.setProperty("clipbeat.baseUrl", "http://127.0.0.1:${host.address.port}/")
        ActivityScenario.launch(MainActivity::class.java).use {
            repeat(10) {
                advance(500)
                val texts = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true)
                    .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }
                println(texts.joinToString(" | ").replace("\n", "⏎"))
            }
        }
        host.stop(0)
    }
}
