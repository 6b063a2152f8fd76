package com.caldalix.app

import android.content.Intent
import android.view.WindowInsetsController
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LaunchAndSharingTest : AppTest() {
    @Test
    fun launchKeepsTheScreenOnHidesTheNavigationBarAndRemovesInstalledSnapshots() {
        val root = File(phone.app.filesDir, "taw_updates").apply { mkdirs() }
        val installed = File(root, "taw-1-${"a".repeat(64)}.apk").apply { writeText("old") }
        val newer = File(root, "taw-2-${"b".repeat(64)}.apk").apply { writeText("new") }
        val temporary = File(root, "pending-1.apk").apply { writeText("part") }
        phone.finish()
        phone = com.caldalix.host.Phone().launch()
        phone.sleep(200)
        assertTrue(phone.activity.window.decorView.keepScreenOn)
        assertEquals(
            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            phone.activity.window.insetsController!!.systemBarsBehavior,
        )
        assertFalse(installed.exists() || temporary.exists())
        assertTrue(newer.exists())
    }

    private fun shared(channel: String, method: String, key: String, value: String): String? {
        phone.intents.clear()
        val reply = phone.call(channel, method, mapOf(key to value))!!
        if (reply.code != null) return reply.code
        assertNull(reply.value)
        val chooser = phone.intents.single()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", send.type)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(value))
        return null
    }

    @Test
    fun momentCodesAreSharedOnlyWhenTheyRoundTrip() {
        assertNull(shared("taw/moment_sharing", "shareMoment", "code", "TAW-MOMENT:7"))
        for (bad in listOf("TAW-MOMENT:007", "42", "TAW-MOMENT:0", "TAW-MOMENT:-3", "TAW-MOMENT:x")) {
            assertEquals(bad, "INVALID_MOMENT", shared("taw/moment_sharing", "shareMoment", "code", bad))
        }
        assertFalse(phone.call("taw/moment_sharing", "other")!!.implemented)
    }

    @Test
    fun eventCodesAreSharedOnlyWhenTheyRoundTrip() {
        assertNull(shared("taw/event_sharing", "shareEvent", "code", "TAW-EVENT:12"))
        assertEquals("INVALID_EVENT", shared("taw/event_sharing", "shareEvent", "code", "TAW-EVENT:012"))
        assertEquals("INVALID_EVENT", shared("taw/event_sharing", "shareEvent", "code", "TAW-MOMENT:12"))
    }

    @Test
    fun inviteLinksMustMatchThePatternWhole() {
        assertNull(shared("taw/referral_sharing", "shareInvite", "link", "https://app-links.example/?invite=12345678"))
        for (bad in listOf(
            "https://app-links.example/?invite=1234567",
            "https://app-links.example/?invite=123456789",
            "http://app-links.example/?invite=12345678",
            "https://app-linksXexample/?invite=12345678",
        )) assertEquals(bad, "INVALID_INVITE", shared("taw/referral_sharing", "shareInvite", "link", bad))
        assertEquals("INVALID_INVITE", phone.call("taw/referral_sharing", "shareInvite", emptyMap<String, Any>())!!.code)
    }
}
