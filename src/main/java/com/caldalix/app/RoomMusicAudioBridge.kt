package com.caldalix.app

import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class RoomMusicAudioBridge(messenger: BinaryMessenger) :
    MethodChannel.MethodCallHandler,
    EventChannel.StreamHandler {
    private val methodChannel = MethodChannel(messenger, "com.caldalix.app/room_music")
    private val eventChannel = EventChannel(messenger, "com.caldalix.app/room_music_events")
    private val mainHandler = Handler(Looper.getMainLooper())
    private val remotePlayers = linkedMapOf<String, Mp3RemotePlayer>()
    private var broadcaster: Mp3Broadcaster? = null
    @Volatile private var eventSink: EventChannel.EventSink? = null
    private var muted = false

    init {
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) { eventSink = events }
    override fun onCancel(arguments: Any?) { eventSink = null }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        runCatching {
            when (call.method) {
                "startBroadcast" -> {
                    stopBroadcastInternal()
                    val path = requiredString(call, "path")
                    val startMs = call.number("positionMs").toInt().coerceAtLeast(0)
                    val repeat = call.argument<Boolean>("repeat") ?: false
                    val volume = call.number("volume").toFloat().coerceIn(0f, 1f)
                    broadcaster = Mp3Broadcaster(path, startMs, repeat, volume, ::emit).also { it.setMuted(muted); it.start() }
                    result.success(null)
                }

                "pauseBroadcast" -> { broadcaster?.pause(); result.success(null) }
                "resumeBroadcast" -> { broadcaster?.resume(); result.success(null) }
                "seekBroadcast" -> {
                    broadcaster?.seekTo(call.number("positionMs").toInt().coerceAtLeast(0))
                    result.success(null)
                }
                "setVolume" -> {
                    val volume = call.number("volume").toFloat().coerceIn(0f, 1f)
                    broadcaster?.setVolume(volume)
                    remotePlayers.values.forEach { it.setVolume(volume) }
                    result.success(null)
                }
                "setBroadcastRepeat" -> {
                    broadcaster?.setRepeat(call.argument<Boolean>("repeat") ?: false)
                    result.success(null)
                }
                "setMuted" -> {
                    muted = call.argument<Boolean>("muted") ?: false
                    broadcaster?.setMuted(muted)
                    remotePlayers.values.forEach { it.setMuted(muted) }
                    result.success(null)
                }
                "startRemote" -> {
                    val streamId = requiredString(call, "streamId")
                    stopRemoteInternal(streamId)
                    remotePlayers[streamId] = Mp3RemotePlayer(
                        requiredString(call, "mime"), call.number("sampleRate").toInt(),
                        call.number("channels").toInt(), muted
                    ) { emit(it + ("streamId" to streamId)) }.also { it.start() }
                    result.success(null)
                }
                "enqueueRemoteFrame" -> {
                    val streamId = requiredString(call, "streamId")
                    val data = call.argument<ByteArray>("data") ?: throw IllegalArgumentException("Missing MP3 frame data")
                    remotePlayers[streamId]?.enqueue(data, call.number("timeUs").toLong())
                    result.success(null)
                }
                "pauseRemote" -> { remotePlayers[requiredString(call, "streamId")]?.pause(); result.success(null) }
                "resumeRemote" -> { remotePlayers[requiredString(call, "streamId")]?.resume(); result.success(null) }
                "resetRemote" -> { remotePlayers[requiredString(call, "streamId")]?.reset(); result.success(null) }
                "stopRemote" -> { stopRemoteInternal(requiredString(call, "streamId")); result.success(null) }
                "stopAll" -> { stopBroadcastInternal(); stopRemoteInternal(); result.success(null) }
                "inspectTrack" -> result.success(inspectTrack(requiredString(call, "path")))
                else -> result.notImplemented()
            }
        }.onFailure { result.error("ROOM_MUSIC_NATIVE", it.message ?: "Native music error", null) }
    }

    fun dispose() {
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        stopBroadcastInternal()
        stopRemoteInternal()
        eventSink = null
    }

    private fun stopBroadcastInternal() { broadcaster?.stop(); broadcaster = null }
    private fun stopRemoteInternal(streamId: String? = null) {
        if (streamId != null) { remotePlayers.remove(streamId)?.stop(); return }
        remotePlayers.values.toList().forEach { it.stop() }
        remotePlayers.clear()
    }

    internal fun emit(event: Map<String, Any?>) { mainHandler.post { eventSink?.success(event) } }

    private fun inspectTrack(path: String): Map<String, Any> {
        val extractor = MediaExtractor()
        val metadata = MediaMetadataRetriever()
        try {
            extractor.setDataSource(path)
            val format = extractor.getTrackFormat(findAudioTrack(extractor))
            metadata.setDataSource(path)
            val duration = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            return hashMapOf(
                "mime" to (format.getString(MediaFormat.KEY_MIME) ?: "audio/mpeg"),
                "sampleRate" to format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                "channels" to format.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                "durationMs" to duration
            )
        } finally {
            extractor.release(); metadata.release()
        }
    }

    private fun requiredString(call: MethodCall, name: String): String =
        call.argument<String>(name)?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("Missing $name")

    private fun MethodCall.number(name: String): Number = argument<Number>(name) ?: 0

    companion object {
        fun findAudioTrack(extractor: MediaExtractor): Int =
            (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IllegalArgumentException("The selected file has no audio track")
    }
}
