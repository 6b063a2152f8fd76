package com.caldalix.app

import android.app.NotificationManager
import com.caldalix.host.PushServer
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

class PushTest : AppTest() {
    private val channel = "taw/push_notifications"

    @Before
    fun account() {
        phone.call(channel, "setAccount", mapOf("username" to "salma"))
        phone.background()
    }

    private fun posted() = phone.app.getSystemService(NotificationManager::class.java).activeNotifications.map { it.id }.toSet()

    private fun push(vararg data: Pair<String, String>) {
        FirebaseMessaging.getInstance().deliver(mapOf(*data))
        phone.tick()
    }

    private fun message(id: String, to: String = "salma") = push(
        "type" to "private_message", "recipient_username" to to, "sender_username" to "omar",
        "title" to "Omar", "body" to "hello", "message_id" to id,
    )

    private fun call(id: String, expiresIn: Long = 60_000): Int {
        push(
            "type" to "incoming_call", "recipient_username" to "salma", "sender_username" to "omar", "call_id" to id,
            "expires_at" to (System.currentTimeMillis() + expiresIn).toString(), "decline_token" to "d1",
        )
        return TawPushBridge.callNotificationId(id)
    }

    @Test
    fun tokenIsIssuedOnceAndEachNewTokenReachesDart() {
        val token = phone.call(channel, "getToken")!!.value as String
        assertEquals(1, lines("invoke $channel tokenChanged").size)
        assertEquals(token, phone.call(channel, "getToken")!!.value)
        assertNotEquals(token, FirebaseMessaging.getInstance().issueNewToken())
        phone.tick()
        assertEquals(2, lines("invoke $channel tokenChanged").size)
    }

    @Test
    fun anAccountChangeClearsNotificationsAndProofs() {
        message("m1")
        assertEquals(1, posted().size)
        assertEquals("INVALID_ACCOUNT", phone.call(channel, "setAccount", mapOf("username" to "a".repeat(101)))!!.code)
        phone.call(channel, "setAccount", mapOf("username" to "salma"))
        assertEquals(1, posted().size)
        phone.call(channel, "setAccount", mapOf("username" to "nadia"))
        assertEquals(setOf<Int>(), posted())
        assertEquals(false, phone.call(channel, "wasNotified", mapOf("message_id" to "m1"))!!.value)
    }

    @Test
    fun aMessageIsNotifiedOnceInTheBackgroundForItsRecipientOnly() {
        message("m1")
        message("m1")
        assertEquals(1, lines("notification {").size)
        assertEquals(true, phone.call(channel, "wasNotified", mapOf("message_id" to "m1"))!!.value)
        assertEquals(false, phone.call(channel, "wasNotified")!!.value)
        message("m2", to = "nadia")
        phone.foreground()
        message("m3")
        assertEquals(1, posted().size)
    }

    @Test
    fun aCallIsNotifiedUntilCancelledAndOnlyWhileValid() {
        val id = call("call_12345678")
        assertEquals(setOf(id), posted())
        push("type" to "call_cancelled", "recipient_username" to "salma", "call_id" to "call_12345678")
        assertEquals(setOf<Int>(), posted())
        call("call_12345678")
        assertEquals(setOf(call("call_87654321")), posted())
        phone.call(channel, "dismissCall", mapOf("call_id" to "call_87654321"))
        assertEquals(setOf<Int>(), posted())
        call("bad id!")
        call("call_expired", expiresIn = -1)
        assertEquals(setOf<Int>(), posted())
    }

    @Test
    fun aTappedNotificationIsHandedToDartOnce() {
        message("m1")
        phone.tap(posted().single())
        val event = lines("invoke $channel notificationAction").single()
        val taken = phone.call(channel, "takeLaunchEvent")!!.value as Map<*, *>
        assertEquals(
            mapOf("type" to "private_message", "to" to "salma", "from" to "omar", "call_id" to "", "action" to "open", "expires_at" to "0"),
            taken - "event_id",
        )
        assert(event.contains(taken["event_id"] as String))
        assertNull(phone.call(channel, "takeLaunchEvent")!!.value)

        phone.background()
        val accepted = call("call_12345678")
        phone.tap(accepted, "1")
        assertEquals(setOf<Int>(), posted())
        val pending = phone.call(channel, "takeLaunchEvent", waitMs = 0)
        phone.background()
        phone.tap(call("call_87654321"), "1")
        phone.call(channel, "acknowledgeEvent", mapOf("event_id" to (pending!!.value as Map<*, *>)["event_id"]))
        assertEquals("accept", (phone.call(channel, "takeLaunchEvent")!!.value as Map<*, *>)["action"])
    }

    @Test
    fun declineDismissesTheCallAndTellsThePushServer() {
        val server = PushServer()
        try {
            phone.tap(call("call_12345678"), "0")
            waitFor { server.declines == listOf("d1") }
            assertEquals(setOf<Int>(), posted())
        } finally {
            server.stop()
        }
    }
}
