package com.caldalix.app

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RoomAudioTest : AppTest() {
    private fun foregroundType(): String? = lines("notification {\"id\":31005").lastOrNull()
        ?.let { org.json.JSONObject(it.removePrefix("notification ")).optString("foregroundServiceType") }

    private fun posted() = phone.app.getSystemService(NotificationManager::class.java).activeNotifications.map { it.id }

    @Test
    fun roomAudioSessionRunsInAForegroundServiceUntilStopped() {
        phone.call("taw/room_audio", "start", emptyMap<String, Any>())
        assertEquals("mediaPlayback", foregroundType())
        phone.call("taw/room_audio", "microphone", mapOf("enabled" to true))
        assertEquals(
            "mediaPlayback|microphone",
            foregroundType(),
        )
        phone.call("taw/room_audio", "microphone", emptyMap<String, Any>())
        assertEquals("mediaPlayback", foregroundType())
        phone.call("taw/room_audio", "stop", emptyMap<String, Any>())
        assertEquals(listOf<Int>(), posted())
    }

    @Test
    fun microphoneAloneStartsTheSessionButTurningItOffDoesNot() {
        phone.call("taw/room_audio", "microphone", mapOf("enabled" to false))
        assertNull(foregroundType())
        phone.call("taw/room_audio", "microphone", mapOf("enabled" to true))
        phone.tick()
        assertEquals(
            "mediaPlayback|microphone",
            foregroundType(),
        )
        phone.call("taw/room_audio", "start", emptyMap<String, Any>())
        assertEquals(1, lines("notification {\"id\":31005").size)
        phone.call("taw/room_audio", "stop", emptyMap<String, Any>())
        phone.call("taw/room_audio", "stop", emptyMap<String, Any>())
        assertEquals(listOf<Int>(), posted())
    }
}
