/*
 * Decodes compressed audio frames with MediaCodec and plays the resulting PCM through a streaming
 * AudioTrack. Callers push frames with `enqueue` into a bounded queue. A daemon worker moves each
 * frame into the decoder, then drains the decoder's output into a track created lazily from the
 * decoder's output format. `reset` empties the queue and asks the worker to flush both the decoder
 * and the track. Pause, volume and mute act on the track from caller threads, and failures while
 * running are reported as "remoteError" events.
 */
package com.caldalix.app

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

internal class Mp3RemotePlayer(
    private val mime: String,
    private val sampleRate: Int,
    private val channels: Int,
    muted: Boolean,
    private val emit: (Map<String, Any?>) -> Unit,
) {
    private var codec: MediaCodec? = null
    private var audioTrack: AudioTrack? = null
    @Volatile private var worker: Thread? = null
    private val running = AtomicBoolean(false)
    private val paused = AtomicBoolean(false)
    private val resetRequested = AtomicBoolean(false)
    /**
     * Holds at most 256 frames; when it is full, `enqueue` evicts the oldest frame to make room
     * for the newest.
     */
    private val frames = LinkedBlockingDeque<CompressedAudioFrame>(256)

    @Volatile private var mutedOutput = muted
    /**
     * Volume starts at 1, and initial mute comes from the constructor.
     */
    @Volatile private var outputVolume = 1f

    fun start() {
        // Set before the thread starts, so the decode loop does not exit immediately.
        running.set(true)
        worker = thread(
            name = "TawRoomMusicRemote",
            isDaemon = true,
        ) { decodeFrames() }
    }

    fun enqueue(data: ByteArray, timeUs: Long) {
        // Frames that arrive before `start` or after `stop` are dropped.
        if (!running.get()) {
            return
        }
        if (!frames.offer(CompressedAudioFrame(data, timeUs))) {
            // The queue is full, so the head (the oldest frame) is dropped and the new frame is
            // offered again.
            frames.poll()
            frames.offer(CompressedAudioFrame(data, timeUs))
        }
    }

    fun pause() {
        paused.set(true)
        // If no track exists yet, only the flag changes; the worker decodes nothing while paused,
        // so no track is created until resume.
        audioTrack?.runCatching { pause() }
    }

    fun resume() {
        audioTrack?.runCatching { play() }
        paused.set(false)
    }

    fun reset() {
        // The queue is cleared at once on the caller's thread. The decoder and track are flushed
        // on the worker, the only thread that feeds them.
        frames.clear()
        resetRequested.set(true)
    }

    fun setMuted(value: Boolean) {
        mutedOutput = value
        // Unmuting restores the stored volume rather than full level.
        audioTrack?.runCatching { setVolume(if (value) 0f else outputVolume) }
    }

    fun setVolume(value: Float) {
        outputVolume = value.coerceIn(0f, 1f)
        audioTrack?.runCatching { setVolume(if (mutedOutput) 0f else outputVolume) }
    }

    fun stop() {
        // Order matters: stop the loop, wake and briefly join the worker, then stop and release
        // the track and decoder. The join is skipped when called from the worker itself.
        running.set(false)
        worker?.interrupt()
        if (worker != null && Thread.currentThread() != worker) {
            worker?.runCatching { join(500) }
        }
        worker = null
        frames.clear()
        audioTrack?.runCatching { stop() }
        audioTrack?.release()
        audioTrack = null
        codec?.runCatching { stop() }
        codec?.release()
        codec = null
    }

    private fun decodeFrames() {
        try {
            val decoder = MediaCodec.createDecoderByType(mime)
            // Published so `stop` can release the decoder.
            codec = decoder
            val format = MediaFormat.createAudioFormat(mime, sampleRate, channels)
            decoder.configure(format, null, null, 0)
            decoder.start()
            val outputInfo = MediaCodec.BufferInfo()

            while (running.get()) {
                // Flushing discards the decoder's pending input and output. The track is paused
                // and flushed to drop buffered PCM, then played again unless the player is paused.
                if (resetRequested.getAndSet(false)) {
                    decoder.flush()
                    audioTrack?.runCatching {
                        pause()
                        flush()
                        if (!paused.get()) {
                            play()
                        }
                    }
                }
                if (paused.get()) {
                    Thread.sleep(20L)
                    continue
                }
                // A non-blocking poll. With no frame queued, the worker sleeps 4 ms and still
                // drains decoder output.
                val frame = frames.poll()
                if (frame != null) {
                    // Waits up to 10 ms for an input buffer. If none is free, the frame goes back
                    // to the queue head, ahead of any newer frames.
                    val inputIndex = decoder.dequeueInputBuffer(10_000L)
                    if (inputIndex >= 0) {
                        val input = decoder.getInputBuffer(inputIndex)
                        if (input != null) {
                            input.clear()
                            // A frame larger than the input buffer throws here and ends the worker
                            // with a "remoteError".
                            input.put(frame.data)
                        }
                        decoder.queueInputBuffer(
                            inputIndex,
                            0,
                            frame.data.size,
                            frame.timeUs,
                            0,
                        )
                    } else {
                        frames.offerFirst(frame)
                    }
                } else {
                    Thread.sleep(4L)
                }
                // Output is drained after every input attempt, so decoded audio reaches the track
                // without waiting for more input.
                drainOutput(decoder, outputInfo)
            }
        } catch (_: InterruptedException) {
            // Normal shutdown.
        } catch (error: Throwable) {
            if (running.get()) {
                emit(
                    hashMapOf<String, Any?>(
                        "event" to "remoteError",
                        "message" to (error.message ?: "MP3 receiver failed"),
                    ),
                )
            }
        } finally {
            running.set(false)
            // A decoder or track made after stop() released its own is released here.
            if (worker == null) {
                audioTrack?.release()
                codec?.release()
            }
        }
    }

    private fun drainOutput(decoder: MediaCodec, info: MediaCodec.BufferInfo) {
        while (running.get()) {
            // A zero timeout returns immediately. Any code other than a buffer index or a format
            // change, such as try-again-later, ends this drain pass.
            val outputIndex = decoder.dequeueOutputBuffer(info, 0L)
            when {
                outputIndex >= 0 -> {
                    val buffer = decoder.getOutputBuffer(outputIndex)
                    if (buffer != null && info.size > 0) {
                        buffer.position(info.offset)
                        buffer.limit(info.offset + info.size)
                        val pcm = ByteArray(info.size)
                        buffer.get(pcm)
                        // `WRITE_BLOCKING` holds the worker until the track accepts all the PCM.
                        // Playback speed therefore paces decoding, and a faster producer fills the
                        // queue until `enqueue` starts evicting old frames.
                        ensureAudioTrack(decoder.outputFormat).write(pcm, 0, pcm.size, AudioTrack.WRITE_BLOCKING)
                    }
                    decoder.releaseOutputBuffer(outputIndex, false)
                }
                outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // This creates the track early from the announced format. A track that already
                    // exists is kept unchanged.
                    ensureAudioTrack(decoder.outputFormat)
                }
                else -> return
            }
        }
    }

    private fun ensureAudioTrack(format: MediaFormat): AudioTrack {
        // The track is built once and reused, whatever format later output reports.
        audioTrack?.let { return it }
        val outputRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        val outputChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        // One channel maps to mono; two or more map to stereo.
        val channelMask = if (outputChannels <= 1) {
            AudioFormat.CHANNEL_OUT_MONO
        } else {
            AudioFormat.CHANNEL_OUT_STEREO
        }
        val minBuffer = AudioTrack.getMinBufferSize(
            outputRate,
            channelMask,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(outputRate)
                    .setChannelMask(channelMask)
                    .build(),
            )
            .setBufferSizeInBytes(maxOf(minBuffer * 4, 64 * 1024))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        // Applies the current mute state and volume from the moment the track exists.
        track.setVolume(if (mutedOutput) 0f else outputVolume)
        track.play()
        audioTrack = track
        return track
    }
}
