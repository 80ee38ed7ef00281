package com.melnorix.clipbeat

import android.media.AudioTrack
import android.os.Looper
import android.os.SystemClock
import java.nio.ByteBuffer
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Stand-in for the audio device, in test scope. Robolectric's own AudioTrack counts every written
 * byte as played at once; this one plays 16-bit frames as Robolectric's clock moves and takes
 * writes only while its buffer has room, so playback time advances in step.
 */
@Implements(AudioTrack::class)
class PlayingAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var writtenFrames = 0L
    private var playedFrames = 0L
    private var lastMs = 0L

    private fun played(): Long {
        val now = SystemClock.uptimeMillis()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
            playedFrames = minOf(writtenFrames, playedFrames + (now - lastMs) * track.sampleRate / 1000)
        }
        lastMs = now
        return playedFrames
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = played().toInt()

    @Implementation
    override fun play() {
        played()
        super.play()
    }

    @Implementation
    override fun flush() {
        writtenFrames = 0
        playedFrames = 0
    }

    @Implementation(minSdk = 29)
    override fun native_write_native_bytes(buffer: ByteBuffer, position: Int, size: Int, format: Int, blocking: Boolean): Int {
        val frameSize = 2 * track.channelCount
        val room = (track.bufferSizeInFrames - (writtenFrames - played())) * frameSize
        val bytes = minOf(size.toLong(), room).toInt() / frameSize * frameSize
        writtenFrames += bytes / frameSize
        return bytes
    }
}

/** Lets ms of playback pass: Robolectric's clock moves in 10 ms steps, close to real time. */
fun advance(ms: Long) = repeat((ms / 10).toInt()) {
    Thread.sleep(10)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
}
