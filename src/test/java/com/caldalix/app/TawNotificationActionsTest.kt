package com.caldalix.app

import android.content.Intent
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TawNotificationActionsTest : AppTest() {
    private val context get() = phone.app

    private fun intent(type: String = "incoming_call", callId: String = "call_12345678", expiresIn: Long = 60_000) =
        Intent().apply {
            val call = type == "incoming_call"
            listOf(
                "push_type" to type, "to" to "salma", "from" to "omar", "call_id" to if (call) callId else "",
                "action" to if (call) "accept" else "open",
                "expires_at" to if (call) (System.currentTimeMillis() + expiresIn).toString() else "0",
            ).forEach { (key, value) -> putExtra("taw_$key", value) }
        }

    private fun sealed(type: String = "incoming_call") = intent(type).also {
        TawNotificationActions.setAccount(context, "salma")
        TawNotificationActions.seal(context, it)
    }

    private fun consume(intent: Intent) = TawNotificationActions.consume(context, intent)

    @Test
    fun aProofIsAcceptedOnceForItsAccountAndValues() {
        val intent = sealed()
        assertTrue(consume(Intent(intent)))
        assertFalse(consume(Intent(intent)))
        val other = sealed("private_message")
        assertFalse(consume(Intent(other).putExtra("taw_from", "mallory")))
        TawNotificationActions.setAccount(context, "nadia")
        assertFalse(consume(other))
    }

    @Test
    fun callProofsEndWithTheCall() {
        val ended = sealed()
        TawPushBridge.dismissCallAlert(context, "call_12345678")
        assertFalse(consume(ended))
        val late = intent(callId = "call_87654321", expiresIn = 300).also { TawNotificationActions.seal(context, it) }
        Thread.sleep(400)
        assertFalse(consume(late))
    }

    @Test
    fun atMost256ProofsAreKept() {
        repeat(257) { sealed("private_message") }
        assertEquals(256, TawPushBridge.preferences(context).all.keys.count { it.startsWith("launch:") })
    }

    @Test
    fun callDeclineIsRetriedOnceOnlyForTransientFailures() {
        fun attempts(vararg answers: Any?): Int {
            var count = 0
            deliverCallDecline("t", request = {
                when (val answer = answers[count++]) {
                    is Exception -> throw answer
                    else -> answer as Int?
                }
            }, wait = {})
            return count
        }
        assertTrue(deliverCallDecline("t", request = { 204 }, wait = {}))
        assertFalse(deliverCallDecline("t", request = { 503 }, wait = {}))
        assertEquals(1, attempts(400))
        assertEquals(2, attempts(408, 200))
        assertEquals(2, attempts(429, 500))
        assertEquals(2, attempts(IOException(), 204))
        assertEquals(1, attempts(IllegalStateException()))
        assertFalse(deliverCallDecline("t", request = { 500 }, wait = { throw InterruptedException() }))
        assertTrue(Thread.interrupted())
    }
}
