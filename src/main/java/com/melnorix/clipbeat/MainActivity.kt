/*
 * Hosts the Compose player UI. The activity sets MyApp as content, and MyApp builds a
 * PlayerViewModel with the application context and hands it to MainScreen. Each composable reads
 * the model's StateFlows through collectAsState, and each user action goes back to the model as a
 * method call: picking a track or clip, seeking, play/pause, loop mode, looping a line, or
 * retrying. Playback state therefore lives in the model. The UI itself keeps only remembered
 * state: dropdown flags, the credits dialog flag and the slider drag.
 */
package com.melnorix.clipbeat

import android.app.Activity
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The activity keeps no state of its own, so the whole screen comes from MyApp.
        setContent {
            MyApp()
        }
    }
}

/**
 * The Compose root: the view model lives in the activity's ViewModelStore, so it outlives a
 * configuration change, and its onCleared releases the player.
 */
@Composable
fun MyApp() {
    // The application context is passed rather than the activity, because the view model can
    // outlive this activity across a configuration change.
    val appContext = LocalContext.current.applicationContext
    // The initializer lambda runs only when the store has no instance yet, so recompositions and
    // rotations reuse the same model.
    MainScreen(viewModel { PlayerViewModel(appContext) })
}

/**
 * Stacks an error banner, the track and clip selectors, the lyrics list and the controls. It also
 * keeps the display awake while audio plays.
 */
@Composable
fun MainScreen(viewModel: PlayerViewModel) {
    // Each collectAsState turns a view-model flow into Compose state, so a new value recomposes
    // only the code that reads it.
    val tracks by viewModel.tracks.collectAsState()
    val currentTrackIndex by viewModel.currentTrackIndex.collectAsState()
    val currentClipIndex by viewModel.currentClipIndex.collectAsState()
    val isPlaying by viewModel.isPlaying.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    // Uses remember, not rememberSaveable, so an open credits dialog closes after a rotation.
    var showCreditsDialog by remember { mutableStateOf(false) }

    val context = LocalContext.current
    // Yields null when the composition's context is not an Activity, and the safe calls below then
    // skip the window flag.
    val activity = context as? Activity

    // Re-runs each time isPlaying changes. The flag is added while playing and cleared otherwise,
    // so the screen stays on only during playback.
    LaunchedEffect(isPlaying) {
        if (isPlaying) {
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // Both dismissing the dialog and pressing its button reset the flag.
    if (showCreditsDialog) {
        AlertDialog(
            onDismissRequest = { showCreditsDialog = false },
            title = { Text("Credits") },
            text = {
                Text(
                    "Sample Console, software infrastructures, and offline testaments created by Alex Example.\n\n" +
                    "R. Sample for Rust safety, audio production, devops, and system design.\n\n" +
                    "Built with Kotlin, Jetpack Compose, Rust, and Gemini 3 Flash/Pro."
                )
            },
            confirmButton = {
                TextButton(onClick = { showCreditsDialog = false }) { Text("Awesome") }
            },
            containerColor = Color(0xFF222222)
        )
    }

    // The lyrics Box gets weight 1f, so it fills the space left after the banner, selectors and
    // controls. This pins the controls to the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF111111)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Error banner; tap to retry
        errorMessage?.let { message ->
            Text(
                text = message,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFCC0000))
                    .clickable { viewModel.retryConnection() }
                    .padding(12.dp)
            )
        }

        // Navigation Dropdowns
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0x66000000))
                .padding(8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Track Selection
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // Each Box owns its own open/closed flag, so the two menus open independently.
                var expanded by remember { mutableStateOf(false) }
                Button(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
                        // Only a ".wav" suffix is stripped here, e.g. "song.wav" gives "song" and
                        // "song.mp3" stays as is. The menu items strip any last extension instead.
                        // "Select Track" shows while the list is empty or the index is out of
                        // range.
                        Text(text = tracks.getOrNull(currentTrackIndex)?.track_name?.let { if (it.endsWith(".wav")) it.substringBeforeLast(".") else it } ?: "Select Track")
                }
                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    // Picking a track always loads its first clip, index 0.
                    tracks.forEachIndexed { index, track ->
                        DropdownMenuItem(
                            text = { Text(track.track_name.substringBeforeLast(".")) },
                            onClick = {
                                viewModel.loadClip(index, 0)
                                expanded = false
                            }
                        )
                    }
                }
            }

            IconButton(
                onClick = { showCreditsDialog = true },
                modifier = Modifier.padding(horizontal = 4.dp)
            ) {
                // Opens the credits dialog.
                Text("™", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            }

            // Clip Selection
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                var expandedClips by remember { mutableStateOf(false) }
                // This is null while tracks are loading or the index is out of range. The button
                // then reads "Clips" and the menu is empty.
                val currentTrack = tracks.getOrNull(currentTrackIndex)
                Button(onClick = { expandedClips = true }, modifier = Modifier.fillMaxWidth()) {
                    // substringBefore cuts at the first dot, so "intro.part.wav" shows as "intro".
                    Text(
                        text = currentTrack?.clip_names?.getOrNull(currentClipIndex)?.substringBefore(".") ?: "Clips",
                        maxLines = 1
                    )
                }
                DropdownMenu(expanded = expandedClips, onDismissRequest = { expandedClips = false }) {
                    // A chosen clip keeps the current track and only changes the clip index.
                    currentTrack?.clip_names?.forEachIndexed { index, name ->
                        DropdownMenuItem(
                            text = { Text(name.substringBefore(".")) },
                            onClick = {
                                viewModel.loadClip(currentTrackIndex, index)
                                expandedClips = false
                            }
                        )
                    }
                }
            }
        }

        // Lyrics area
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // LyricsList collects its own flows, so lyric updates don't recompose the selectors.
            LyricsList(viewModel)
        }

        // PlayerControls likewise collects its own progress flows, so frequent position updates
        // recompose only the controls.
        PlayerControls(viewModel)
    }
}

/**
 * Shows every lyric line and auto-scrolls whenever the model's active index moves.
 */
@Composable
fun LyricsList(viewModel: PlayerViewModel) {
    val lyrics by viewModel.lyrics.collectAsState()
    val activeLyricIndex by viewModel.activeLyricIndex.collectAsState()
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // Keyed on the index, so each new active line triggers a new scroll. The scroll runs in the
    // remembered scope, not in the effect's coroutine, so restarting the effect does not cancel it
    // by itself.
    LaunchedEffect(activeLyricIndex) {
        // A negative index means no line is active, and no scroll happens.
        if (activeLyricIndex >= 0) {
            scope.launch {
                // Scroll the active line toward the middle of the viewport
                val offset = -(listState.layoutInfo.viewportSize.height / 2) + 120
                listState.animateScrollToItem(index = activeLyricIndex, scrollOffset = offset)
            }
        }
    }

    // The 150.dp vertical padding leaves room for the first and last lines to scroll toward the
    // center.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(vertical = 150.dp)
    ) {
        // No keys are given, so items are identified by position. The index is the same one used
        // for activeLyricIndex and the loop calls.
        itemsIndexed(lyrics) { index: Int, line: LyricLine ->
            LyricsItem(
                line = line,
                viewModel = viewModel,
                activeLyricIndex = activeLyricIndex,
                index = index
            )
        }
    }
}

/**
 * One lyric line, set apart while it is the active one. A tap loops playback over it; a tap on the
 * line already looped ends the loop.
 */
@Composable
fun LyricsItem(line: LyricLine, viewModel: PlayerViewModel, activeLyricIndex: Int, index: Int) {
    val isActive = index == activeLyricIndex
    Text(
        text = line.text,
        color = if (isActive) Color(0xFF79FAFF) else Color.LightGray,
        fontSize = if (isActive) 22.sp else 18.sp,
        fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // loopedLineIndex is read directly at tap time rather than collected as state. It
                // decides whether this tap clears the loop or sets a new one.
                if (viewModel.loopedLineIndex == index) viewModel.resetABLoop() else viewModel.setAbLoop(index)
            }
            .padding(horizontal = 16.dp, vertical = 8.dp)
    )
}

/**
 * Shows elapsed and total time, a seek slider, and the loop-mode, previous, play/pause and next
 * buttons.
 */
@Composable
fun PlayerControls(viewModel: PlayerViewModel) {
    val currentProgress by viewModel.currentProgress.collectAsState()
    val duration by viewModel.duration.collectAsState()
    val isPlaying by viewModel.isPlaying.collectAsState()
    val loopMode by viewModel.loopMode.collectAsState()

    // While dragging, the slider shows seekValue instead of live progress, so incoming position
    // updates don't pull the thumb back. The model receives one seekTo, only when the drag ends.
    var isSeeking by remember { mutableStateOf(false) }
    var seekValue by remember { mutableStateOf(0f) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0x99000000))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Time Row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Float.toLong truncates, e.g. 65999.7f gives "01:05".
            Text(formatTime((if (isSeeking) seekValue else currentProgress).toLong()), color = Color.White)
            // The same duration is the slider's upper bound below.
            Text(formatTime(duration.toLong()), color = Color.White)
        }

        // Seekbar
        Slider(
            value = if (isSeeking) seekValue else currentProgress,
            onValueChange = {
                isSeeking = true
                seekValue = it
            },
            onValueChangeFinished = {
                viewModel.seekTo(seekValue)
                isSeeking = false
            },
            valueRange = 0f..duration,
            colors = SliderDefaults.colors(
                thumbColor = Color(0xFF79FAFF),
                activeTrackColor = Color(0xFF79FAFF),
                inactiveTrackColor = Color.DarkGray
            )
        )

        // Buttons Row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Loop Mode
            TextButton(onClick = { viewModel.toggleLoopMode() }) {
                // Maps the loop mode: 1 is "Track", 2 is "Clip", and any other value is "All".
                // Each mode also gets its own color.
                Text(
                    text = when (loopMode) {
                        1 -> "Track"
                        2 -> "Clip"
                        else -> "All"
                    },
                    color = when (loopMode) {
                        1 -> Color(0xFF08FF80)
                        2 -> Color(0xFF79FAFF)
                        else -> Color.White
                    }
                )
            }

            // Prev
            Button(onClick = { viewModel.nextClip(-1) }) {
                // nextClip takes a signed step: -1 goes to the previous clip and 1 to the next.
                Text("◀◀")
            }

            // Play/Pause
            Button(onClick = { viewModel.togglePlayPause() }) {
                // The label follows the collected isPlaying, so it switches only once the model
                // reports the new state.
                Text(if (isPlaying) "Pause" else "Play")
            }

            // Next
            Button(onClick = { viewModel.nextClip(1) }) {
                Text("▶▶")
            }
        }
    }
}

/**
 * Formats milliseconds as zero-padded minutes and seconds. Integer division truncates, e.g. 125999
 * ms gives 125 s, which is "02:05". Minutes are not capped at 59, so 3600000 ms gives "60:00".
 */
fun formatTime(ms: Long): String {
    val totalSeconds = ms / 1000
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    return String.format("%02d:%02d", minutes, seconds)
}
