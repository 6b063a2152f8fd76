package com.caldalix.app

import androidx.core.content.FileProvider
import com.caldalix.host.Phone
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Launches MainActivity on the host phone before each test; resets the statics that outlive a test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var phone: Phone

    @Before
    fun launch() {
        TawPushBridge.foreground.set(false)
        // FileProvider caches its roots per authority, and each test has a data folder of its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        phone = Phone()
        shadowOf(phone.app.packageManager).setCanRequestPackageInstalls(false)
        phone.launch()
    }

    @After
    fun finish() {
        RoomAudioForegroundService.stop(phone.app)
        phone.finish()
    }

    /** Lets the phone run until [done] holds, for ten seconds at most. */
    fun waitFor(done: () -> Boolean) {
        val end = Phone.realTime() + 10_000
        while (!done() && Phone.realTime() < end) phone.tick()
        assertTrue(phone.output.joinToString("\n"), done())
    }

    fun lines(prefix: String) = synchronized(phone.output) { phone.output.filter { it.startsWith(prefix) } }
}
