/*
 * Stand-in for Android's MP3 media stack on Robolectric, whose shadows can't read or decode MP3.
 * The served javazoom:jlayer does the real work: the extractor finds a file's one audio/mpeg track
 * (sample rate, channel count, duration), gives each MP3 frame as one sample with its presentation
 * time, seeks to the frame at or before a time and ends with a sample time of -1; the audio/mpeg
 * decoder turns each frame into 16-bit PCM; MediaMetadataRetriever's duration and MediaPlayer's
 * media info come from the same reading. Only the members the app calls.
 */
package com.caldalix.host

import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingDeque
import javazoom.jl.decoder.Bitstream
import javazoom.jl.decoder.Decoder
import javazoom.jl.decoder.Header
import javazoom.jl.decoder.SampleBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** An MP3 file's frames, as jlayer reads them. A leading Xing/Info frame holds no audio and is left out. */
class Mp3File(path: String) {
    val frames = mutableListOf<ByteArray>()
    val sampleRate: Int
    val channels: Int
    val frameUs: Long

    init {
        val bytes = File(path).readBytes()
        val bitstream = Bitstream(ByteArrayInputStream(bytes))
        var offset = bitstream.header_pos()
        val first = bitstream.readFrame() ?: throw IllegalArgumentException("No MP3 frames in $path")
        var header: Header? = first
        while (header != null) {
            val size = header.framesize + 4
            frames += bytes.copyOfRange(offset, offset + size)
            offset += size
            bitstream.closeFrame()
            header = bitstream.readFrame()
        }
        if (String(frames[0], Charsets.ISO_8859_1).let { "Xing" in it || "Info" in it }) frames.removeAt(0)
        sampleRate = first.frequency()
        channels = if (first.mode() == Header.SINGLE_CHANNEL) 1 else 2
        frameUs = (first.ms_per_frame() * 1000).toLong()
    }

    val durationUs get() = frames.size * frameUs

    companion object {
        /** Installs the decoder and MediaPlayer's media info; the shadows below are named in robolectric.properties. */
        fun install() {
            ShadowMediaCodec.addDecoder("audio/mpeg", ShadowMediaCodec.CodecConfig(8_192, 8_192, Mp3Decoder()))
            val path = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }
            ShadowMediaPlayer.setMediaInfoProvider { source ->
                ShadowMediaPlayer.MediaInfo((Mp3File(path.get(source) as String).durationUs / 1000).toInt(), 0)
            }
        }
    }
}

/** The audio/mpeg decoder: frames go through one jlayer decoder in order, as its bit reservoir needs. */
class Mp3Decoder : ShadowMediaCodec.CodecConfig.Codec {
    private val queued = LinkedBlockingDeque<Int>()
    private val bitstream = Bitstream(object : InputStream() {
        override fun read() = queued.pollFirst() ?: -1
    })
    private val decoder = Decoder()

    @Synchronized
    override fun process(input: ByteBuffer, output: ByteBuffer) {
        while (input.hasRemaining()) queued.add(input.get().toInt() and 0xff)
        val header = bitstream.readFrame() ?: return
        val pcm = decoder.decodeFrame(header, bitstream) as SampleBuffer
        bitstream.closeFrame()
        output.order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until pcm.bufferLength) output.putShort(pcm.buffer[i])
    }
}

@Implements(MediaExtractor::class)
class Mp3ExtractorShadow {
    private var file: Mp3File? = null
    private var index = 0

    @Implementation
    protected fun setDataSource(path: String) {
        file = Mp3File(path)
    }

    @Implementation
    protected fun getTrackCount() = if (file == null) 0 else 1

    @Implementation
    protected fun getTrackFormat(track: Int): MediaFormat = file!!.let {
        MediaFormat.createAudioFormat("audio/mpeg", it.sampleRate, it.channels).apply { setLong(MediaFormat.KEY_DURATION, it.durationUs) }
    }

    @Implementation
    protected fun selectTrack(track: Int) {}

    @Implementation
    protected fun seekTo(timeUs: Long, mode: Int) {
        index = (timeUs / file!!.frameUs).toInt().coerceIn(0, file!!.frames.size)
    }

    @Implementation
    protected fun getSampleTime(): Long = if (index < file!!.frames.size) index * file!!.frameUs else -1L

    @Implementation
    protected fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        val frame = file!!.frames.getOrNull(index) ?: return -1
        buffer.position(offset)
        buffer.put(frame)
        return frame.size
    }

    @Implementation
    protected fun advance(): Boolean = ++index < file!!.frames.size

    @Implementation
    protected fun release() {}
}

@Implements(MediaMetadataRetriever::class)
class Mp3MetadataShadow {
    private var file: Mp3File? = null

    @Implementation
    protected fun setDataSource(path: String) {
        file = Mp3File(path)
    }

    @Implementation
    protected fun extractMetadata(key: Int): String? =
        if (key == MediaMetadataRetriever.METADATA_KEY_DURATION) file?.let { (it.durationUs / 1000).toString() } else null

    @Implementation
    protected fun release() {}
}
