package com.caldalix.app

import android.media.MediaPlayer
import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

class RoomMusicTest : AppTest() {
    private val channel = "com.caldalix.app/room_music"
    private val path = "src/test/resources/audio/tone.mp3"

    private fun events() = lines("event $channel" + "_events").map { JSONObject(it.substringAfter("_events ")) }

    private fun named(name: String) = events().filter { it.getString("event") == name }

    private fun broadcast(vararg extra: Pair<String, Any>) =
        phone.call(channel, "startBroadcast", mapOf("path" to path, "positionMs" to 0, "repeat" to false, "volume" to 1.0) + extra)!!

    @Test
    fun broadcastEmitsTheFormatThenFramesInOrderThenCompletes() {
        broadcast()
        waitFor { named("completed").isNotEmpty() }
        assertEquals("audio/mpeg 44100 2", named("format").single().let { "${it["mime"]} ${it["sampleRate"]} ${it["channels"]}" })
        val times = named("frame").map { it.getLong("timeUs") }
        assertTrue(times.size > 10)
        assertEquals(times.sorted().distinct(), times)
        assertEquals("completed", events().last().getString("event"))
    }

    @Test
    fun inspectTrackReadsTheFile() {
        val track = phone.call(channel, "inspectTrack", mapOf("path" to path))!!.value as Map<*, *>
        assertEquals("audio/mpeg 44100 2", "${track["mime"]} ${track["sampleRate"]} ${track["channels"]}")
        assertTrue(track["durationMs"] as Long in 450L..600L)
        assertEquals("ROOM_MUSIC_NATIVE", phone.call(channel, "inspectTrack", mapOf("path" to "/no/such.mp3"))!!.code)
        assertEquals("ROOM_MUSIC_NATIVE", phone.call(channel, "startBroadcast", mapOf("path" to "/no/such.mp3"))!!.code)
        assertEquals("ROOM_MUSIC_NATIVE", phone.call(channel, "startBroadcast", emptyMap<String, Any>())!!.code)
    }

    @Test
    fun seekRepeatPauseVolumeAndMuteReachThePlayerAndTheFrames() {
        var player: MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        phone.call(channel, "setMuted", mapOf("muted" to true))
        broadcast("repeat" to true, "volume" to 0.5, "positionMs" to 300)
        waitFor { named("reset").any { it.getLong("positionMs") == 0L } }
        assertEquals(300L, named("reset").first().getLong("positionMs"))
        assertTrue(named("frame").first().getLong("timeUs") in 250_000L..300_000L)
        assertTrue(named("completed").isEmpty())
        assertEquals(0f, shadowOf(player).leftVolume)
        phone.call(channel, "setMuted", mapOf("muted" to false))
        assertEquals(0.5f, shadowOf(player).leftVolume)
        phone.call(channel, "setMuted", mapOf("muted" to true))
        assertEquals(0f, shadowOf(player).leftVolume)
        phone.call(channel, "setVolume", mapOf("volume" to 0.8))
        assertEquals(0f, shadowOf(player).leftVolume)
        phone.call(channel, "setMuted", mapOf("muted" to false))
        assertEquals(0.8f, shadowOf(player).leftVolume)
        phone.call(channel, "pauseBroadcast")
        phone.sleep(100)
        val paused = named("frame").size
        phone.sleep(300)
        assertEquals(paused, named("frame").size)
        phone.call(channel, "resumeBroadcast")
        waitFor { named("frame").size > paused }
        phone.call(channel, "stopAll")
        phone.sleep(100)
        val stopped = events().size
        phone.sleep(200)
        assertEquals(stopped, events().size)
    }

    private fun frames(): List<ByteArray> {
        broadcast()
        waitFor { named("completed").isNotEmpty() }
        return named("frame").map { Base64.decode(it.getString("data").removePrefix("base64:"), Base64.DEFAULT) }
    }

    private fun enqueue(frames: List<ByteArray>) = frames.forEachIndexed { i, data ->
        phone.call(channel, "enqueueRemoteFrame", mapOf("streamId" to "s1", "data" to data, "timeUs" to i * 26_122L))
    }

    @Test
    fun remoteFramesAreDecodedToTheAudioOutputUnlessReset() {
        val frames = frames()
        phone.call(channel, "startRemote", mapOf("streamId" to "s1", "mime" to "audio/mpeg", "sampleRate" to 44_100, "channels" to 2))
        phone.call(channel, "pauseRemote", mapOf("streamId" to "s1"))
        enqueue(frames)
        phone.call(channel, "resetRemote", mapOf("streamId" to "s1"))
        phone.call(channel, "resumeRemote", mapOf("streamId" to "s1"))
        phone.sleep(200)
        assertEquals(0L, phone.pcmBytes.get())
        enqueue(frames)
        waitFor { phone.pcmBytes.get() == frames.size * 1152L * 4 }
        phone.call(channel, "stopAll")
        enqueue(frames.take(1))
        phone.sleep(100)
        assertEquals(frames.size * 1152L * 4, phone.pcmBytes.get())
    }
}
