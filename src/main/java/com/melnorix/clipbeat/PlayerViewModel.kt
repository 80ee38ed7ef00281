/*
 * Plays a server-fetched list of tracks, each split into clips, through one ExoPlayer and exposes
 * playback and lyric state as StateFlows. Construction fetches the track list, and a non-empty
 * result with no lyrics yet loads clip 0 of track 0. loadClip streams a clip and fetches its timed
 * lyrics. A 50 ms polling loop publishes position and duration, picks the lyric line being sung
 * and enforces an A-B loop set from a lyric line. When a clip ends, the player listener either
 * restarts the A-B loop or picks the next clip by loop mode.
 */
package com.melnorix.clipbeat

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PlayerViewModel(context: Context) : ViewModel() {
    val player: ExoPlayer = ExoPlayer.Builder(context).build()

    private val _tracks     = MutableStateFlow<List<Track>>(emptyList())
    val tracks: StateFlow<List<Track>> = _tracks.asStateFlow()

    private val _currentTrackIndex = MutableStateFlow(0)
    val currentTrackIndex: StateFlow<Int> = _currentTrackIndex.asStateFlow()

    private val _currentClipIndex = MutableStateFlow(0)
    val currentClipIndex: StateFlow<Int> = _currentClipIndex.asStateFlow()

    private val _lyrics     = MutableStateFlow<List<LyricLine>>(emptyList())
    val lyrics: StateFlow<List<LyricLine>> = _lyrics.asStateFlow()

    private val _currentProgress = MutableStateFlow(0f)
    val currentProgress: StateFlow<Float> = _currentProgress.asStateFlow()

    /**
     * Starts at 1 rather than 0, and the polling loop keeps it at least 1.
     */
    private val _duration = MutableStateFlow(1f)
    val duration: StateFlow<Float> = _duration.asStateFlow()

    private val _isPlaying   = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    /**
     * -1 means no line is active.
     */
    private val _activeLyricIndex = MutableStateFlow(-1)
    val activeLyricIndex: StateFlow<Int> = _activeLyricIndex.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    // Loop mode: 0 = advance through all tracks, 1 = repeat current track, 2 = repeat current clip
    private val _loopMode = MutableStateFlow(0)
    val loopMode: StateFlow<Int> = _loopMode.asStateFlow()

    // AB Loop
    var aBLoopStartMs: Long? = null
    /**
     * Both bounds are null when no A-B loop is set; the polling loop and the end-of-media handler
     * test them.
     */
    var aBLoopEndMs: Long? = null
    /**
     * Index of the lyric line the A-B loop covers, or -1; while a loop is set it is published as
     * the active line.
     */
    var loopedLineIndex: Int = -1

    private var progressJob: Job? = null
    private var lyricsJob: Job? = null

    init {
        fetchTracks()
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // With an A-B loop on the last lyric line the end bound is Long.MAX_VALUE, so
                // reaching the end of media is what sends playback back to the line's start.
                if (playbackState == Player.STATE_ENDED) {
                    if (aBLoopStartMs != null) {
                        player.seekTo(aBLoopStartMs!!)
                        player.play()
                    } else {
                        autoNextClip()
                    }
                }
            }
            override fun onIsPlayingChanged(playing: Boolean) {
                _isPlaying.value = playing
            }
            override fun onPlayerError(error: PlaybackException) {
                _errorMessage.value = "Network error during playback. Tap to retry."
            }
        })
        startProgressTracking()
    }

    fun fetchTracks() {
        _errorMessage.value = null
        viewModelScope.launch {
            try {
                val rawTracks = RetrofitClient.api.getTracks()
                _tracks.value = rawTracks
                // The empty-lyrics check keeps a retried fetch from reloading the first clip over
                // one already playing.
                if (rawTracks.isNotEmpty() && _lyrics.value.isEmpty()) loadClip(0, 0)
            } catch (e: Exception) {
                _errorMessage.value = "No internet connection. Tap to retry."
            }
        }
    }

    fun retryConnection() {
        // With tracks already loaded, the error came from playback, so preparing the player again
        // resumes the current item.
        if (_tracks.value.isEmpty()) fetchTracks()
        else { _errorMessage.value = null; player.prepare(); player.play() }
    }

    fun loadClip(trackIdx: Int, clipIdx: Int) {
        // Only an empty list is checked; trackIdx and clipIdx must be in range.
        if (_tracks.value.isEmpty()) return
        _currentTrackIndex.value = trackIdx
        _currentClipIndex.value  = clipIdx
        // A-B bounds are timestamps from the previous clip's lyrics, so they are cleared before
        // the new clip starts.
        resetABLoop()

        val clipId = _tracks.value[trackIdx].clip_ids[clipIdx].toInt()
        val streamUrl = RetrofitClient.getAbsoluteUrl("api/stream/", "$clipId")
        player.setMediaItem(MediaItem.fromUri(streamUrl))
        player.prepare()
        player.play()

        // A lyrics request still running for an earlier clip is cancelled, and that clip's lines go
        // at once, so they are neither shown nor highlighted for this one.
        lyricsJob?.cancel()
        _lyrics.value = emptyList(); _activeLyricIndex.value = -1
        lyricsJob = viewModelScope.launch {
            try {
                val rawLyrics = RetrofitClient.api.getLyrics(clipId)
                _lyrics.value = rawLyrics.map {
                    // timeId is scaled by 1000 into the millisecond timeMs compared with player
                    // positions, e.g. 3 becomes 3000.
                    LyricLine((it.timeId * 1000).toLong(), it.textId.replace("<br>", "\n"))
                }
            } catch (e: Exception) {
                // Cancellation from a newer loadClip is caught here as an Exception; ensureActive
                // rethrows it so the failure line never replaces the newer clip's lyrics.
                ensureActive()
                _lyrics.value = listOf(LyricLine(0, "Failed to load lyrics"))
            }
        }
    }

    private fun startProgressTracking() {
        progressJob = viewModelScope.launch {
            while (isActive) {
                if (player.isPlaying) {
                    val currentPos = player.currentPosition
                    _currentProgress.value = currentPos.toFloat()
                    // Keeps the published duration at least 1 ms while the player reports no known
                    // duration yet.
                    _duration.value = player.duration.coerceAtLeast(1L).toFloat()

                    aBLoopEndMs?.let { end ->
                        if (currentPos >= end) player.seekTo(aBLoopStartMs ?: 0L)
                    }

                    val lyricList = _lyrics.value
                    var activeIdx = -1
                    // Assumes lines are in time order: with lines at 0, 4000 and 9000 ms and
                    // position 5200, index 1 is kept and the scan breaks at 9000.
                    for (i in lyricList.indices) {
                        if (currentPos >= lyricList[i].timeMs) activeIdx = i else break
                    }
                    _activeLyricIndex.value = if (aBLoopStartMs != null) loopedLineIndex else activeIdx
                }
                // Runs on viewModelScope, so clearing the ViewModel ends the loop; about 20
                // updates a second.
                delay(50)
            }
        }
    }

    fun togglePlayPause() {
        if (player.isPlaying) player.pause() else player.play()
    }

    // Progress is set here too, as it is polled only during playback.
    fun seekTo(progress: Float) { player.seekTo(progress.toLong()); _currentProgress.value = progress }

    fun toggleLoopMode() {
        // Cycles 0 to 1 to 2 and back to 0.
        _loopMode.value = (_loopMode.value + 1) % 3
    }

    private fun autoNextClip() {
        val mode = _loopMode.value
        // Mode 1 wraps to clip 0 of the same track below, while mode 0 also moves to the next
        // track, wrapping after the last.
        if (mode == 2) { player.seekTo(0); player.play(); return }
        val allTracks = _tracks.value
        if (allTracks.isEmpty()) return
        var tIdx = _currentTrackIndex.value
        var cIdx = _currentClipIndex.value
        val clipsInCurrentTrack = allTracks[tIdx].clip_names.size
        cIdx++
        if (cIdx >= clipsInCurrentTrack) {
            cIdx = 0
            if (mode == 0) tIdx = (tIdx + 1) % allTracks.size
        }
        loadClip(tIdx, cIdx)
    }

    fun nextClip(direction: Int = 1) {
        val allTracks = _tracks.value
        if (allTracks.isEmpty()) return
        var tIdx = _currentTrackIndex.value
        var cIdx = _currentClipIndex.value + direction
        // Moving back from clip 0 lands on the last clip of the previous track, e.g. with 3 tracks
        // track 0 goes to (0 - 1 + 3) % 3 = 2.
        val clipsInCurrentTrack = allTracks[tIdx].clip_names.size
        if (cIdx >= clipsInCurrentTrack) {
            tIdx = (tIdx + 1) % allTracks.size; cIdx = 0
        } else if (cIdx < 0) {
            tIdx = (tIdx - 1 + allTracks.size) % allTracks.size
            cIdx = allTracks[tIdx].clip_names.size - 1
        }
        loadClip(tIdx, cIdx)
    }

    fun setAbLoop(index: Int) {
        val lyrics = _lyrics.value
        if (index in lyrics.indices) {
            loopedLineIndex = index
            aBLoopStartMs = lyrics[index].timeMs
            // With lines at 0, 4000 and 9000 ms, index 1 loops 4000 to 9000 ms; the last line has
            // no next timestamp, so its end is Long.MAX_VALUE.
            aBLoopEndMs = if (index + 1 < lyrics.size) lyrics[index + 1].timeMs else Long.MAX_VALUE
        }
    }

    fun resetABLoop() {
        aBLoopStartMs = null; aBLoopEndMs = null; loopedLineIndex = -1
    }

    /**
     * The player is owned here and released once the ViewModel is cleared.
     */
    override fun onCleared() { super.onCleared(); player.release() }
}
