/*
 * Plays a local audio file through MediaPlayer while a daemon worker thread reads the same file's
 * compressed samples with MediaExtractor and passes them to `emit`, paced to wall-clock time. The
 * worker sends one "format" event, then a "frame" event per sample, a "reset" event after each
 * seek or loop, "completed" at most once when the stream ends without repeat, and "error" if
 * something fails while running. Caller methods and the worker share state only through atomic
 * flags, volatile settings and the pending-seek slot. `pause` and `resume` do nothing until
 * `start` has run; `stop` ends the worker and releases the player.
 */
package com.caldalix.app

import android.media.AudioAttributes
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaPlayer
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

internal class Mp3Broadcaster(
    private val path: String,
    startPositionMs: Int,
    repeat: Boolean,
    volume: Float,
    private val emit: (Map<String, Any?>) -> Unit,
) {
    private var player: MediaPlayer? = null
    private var worker: Thread? = null
    private val running = AtomicBoolean(false)
    private val paused = AtomicBoolean(false)
    /**
     * Pending seek in microseconds, where -1 means none; it starts at the start position, so 1500
     * ms becomes 1,500,000 and the worker seeks there on its first pass.
     */
    private val seekRequestUs = AtomicLong(startPositionMs.toLong() * 1_000L)
    private val completionEmitted = AtomicBoolean(false)

    /**
     * These settings are written by caller methods, and `repeatEnabled` is also read by the worker
     * at end of stream.
     */
    @Volatile private var repeatEnabled = repeat
    @Volatile private var muted = false
    @Volatile private var outputVolume = volume

    fun start() {
        val player = MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            // A file that can't be read or prepared releases the player before the error goes on.
            runCatching { setDataSource(path); prepare() }.onFailure { release() }.getOrThrow()
            isLooping = repeatEnabled
            val target = if (muted) 0f else outputVolume
            setVolume(target, target)
            // The start position is converted back from microseconds to milliseconds. The pending
            // seek is left set, so the extractor also starts there.
            seekTo((seekRequestUs.get() / 1_000L).toInt())
        }
        this.player = player
        // Set before the worker starts; otherwise its loop would exit at once.
        running.set(true)
        player.start()
        worker = thread(
            name = "TawRoomMusicBroadcast",
            isDaemon = true,
        ) { streamFrames() }
    }

    fun pause() {
        if (!running.get()) {
            return
        }
        // The flag is set first so the worker stops emitting frames even if pausing the player
        // throws, which `runCatching` swallows.
        paused.set(true)
        player?.runCatching {
            if (isPlaying) {
                pause()
            }
        }
    }

    fun resume() {
        if (!running.get()) {
            return
        }
        // While paused, the worker keeps re-anchoring its timeline, so after resume it paces from
        // the next sample instead of bursting to catch up.
        player?.runCatching { start() }
        paused.set(false)
    }

    fun seekTo(positionMs: Int) {
        // The worker picks up the stored request on its next pass. Before `start` it only changes
        // the start position.
        seekRequestUs.set(positionMs.toLong() * 1_000L)
        player?.runCatching { seekTo(positionMs) }
    }

    fun setRepeat(repeat: Boolean) {
        repeatEnabled = repeat
        player?.runCatching { isLooping = repeat }
    }

    fun setMuted(value: Boolean) {
        muted = value
        val target = if (value) 0f else outputVolume
        player?.setVolume(target, target)
    }

    fun setVolume(value: Float) {
        // Clamped, so 1.4 becomes 1.0. While muted, the value is kept and applied on unmute.
        outputVolume = value.coerceIn(0f, 1f)
        val target = if (muted) 0f else outputVolume
        player?.setVolume(target, target)
    }

    fun stop() {
        // Clearing `running` first makes the loop and `waitUntil` exit, and the interrupt breaks a
        // sleep. The join is skipped when called from the worker itself, so it never waits on its
        // own thread.
        running.set(false)
        worker?.interrupt()
        if (worker != null && Thread.currentThread() != worker) {
            worker?.runCatching { join(500) }
        }
        worker = null
        player?.runCatching { stop() }
        player?.release()
        player = null
    }

    private fun streamFrames() {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(path)
            val trackIndex = RoomMusicAudioBridge.findAudioTrack(extractor)
            val format = extractor.getTrackFormat(trackIndex)
            extractor.selectTrack(trackIndex)
            emit(
                hashMapOf<String, Any?>(
                    "event" to "format",
                    "mime" to (format.getString(MediaFormat.KEY_MIME) ?: "audio/mpeg"),
                    "sampleRate" to format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                    "channels" to format.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                ),
            )

            // Reused for every sample; each emitted frame gets its own copied array.
            val buffer = ByteBuffer.allocate(64 * 1024)
            // These anchor the timeline: a sample's due time is `playbackStartNs` plus its offset
            // from `firstSampleUs`.
            var firstSampleUs = Long.MIN_VALUE
            var playbackStartNs = 0L
            var needsTimelineReset = true

            while (running.get()) {
                if (paused.get()) {
                    Thread.sleep(20L)
                    needsTimelineReset = true
                    continue
                }
                // `getAndSet` consumes a request exactly once. A seek made after this point stays
                // pending for the next pass.
                val seekUs = seekRequestUs.getAndSet(-1L)
                if (seekUs >= 0L) {
                    // The extractor lands on a sync sample at or near the target, but the reset
                    // event reports the requested position.
                    extractor.seekTo(seekUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                    emit(hashMapOf<String, Any?>("event" to "reset", "positionMs" to (seekUs / 1_000L)))
                    needsTimelineReset = true
                }

                val sampleTimeUs = extractor.sampleTime
                // A negative sample time means the extractor has no more samples.
                if (sampleTimeUs < 0L) {
                    if (repeatEnabled) {
                        extractor.seekTo(0L, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                        emit(hashMapOf<String, Any?>("event" to "reset", "positionMs" to 0L))
                        needsTimelineReset = true
                        continue
                    } else {
                        emitCompletion()
                        return
                    }
                }

                if (needsTimelineReset) {
                    // Worked example: after a seek, the first sample at 29,990,000 µs becomes the
                    // anchor, and a sample at 30,016,000 µs is due 26 ms after `playbackStartNs`.
                    firstSampleUs = sampleTimeUs
                    playbackStartNs = System.nanoTime()
                    needsTimelineReset = false
                }

                val relativeUs = sampleTimeUs - firstSampleUs
                val targetNs = playbackStartNs + relativeUs * 1_000L
                waitUntil(targetNs)
                // `waitUntil` also returns on stop or pause. The sample has not been read yet, so
                // it is retried later against a new anchor.
                if (!running.get() || paused.get()) {
                    continue
                }

                buffer.clear()
                val size = extractor.readSampleData(buffer, 0)
                if (size <= 0) {
                    extractor.advance()
                    continue
                }
                val data = ByteArray(size)
                // Position and limit are set explicitly so exactly the `size` bytes read from
                // offset 0 are copied.
                buffer.position(0)
                buffer.limit(size)
                buffer.get(data)
                emit(hashMapOf<String, Any?>("event" to "frame", "data" to data, "timeUs" to sampleTimeUs))
                extractor.advance()
            }
        } catch (error: Throwable) {
            // An interrupt from `stop` lands here with `running` false, so shutdown reports no
            // error.
            if (running.get()) {
                emit(
                    hashMapOf<String, Any?>(
                        "event" to "error",
                        "message" to (error.message ?: "MP3 stream failed"),
                    ),
                )
            }
        } finally {
            extractor.release()
        }
    }

    /**
     * Sleeps in steps of 1 to 20 ms, so pause or stop is noticed within about 20 ms. For example,
     * 55 ms remaining gives sleeps of 20, 20 and 15 ms, and 0.4 ms remaining gives 1 ms.
     */
    private fun waitUntil(targetNs: Long) {
        while (running.get() && !paused.get()) {
            val remainingNs = targetNs - System.nanoTime()
            if (remainingNs <= 0L) {
                return
            }
            Thread.sleep(maxOf(1L, (remainingNs / 1_000_000L).coerceAtMost(20L)))
        }
    }

    private fun emitCompletion() {
        // `compareAndSet` lets only the first caller emit "completed".
        if (completionEmitted.compareAndSet(false, true)) {
            emit(hashMapOf<String, Any?>("event" to "completed"))
        }
    }
}
