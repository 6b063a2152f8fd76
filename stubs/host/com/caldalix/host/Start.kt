/*
 * The start command (stubs/start): launches the app on Robolectric and hands standard input to the
 * Dart side of the Flutter stand-in, a line each. `CHANNEL METHOD {json}` calls a method; the host
 * commands play the phone and its services (see README.md). End of input ends the run.
 */
package com.caldalix.host

import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

fun main() {
    val result = JUnitCore().run(Start::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val lines = LinkedBlockingQueue<String>()
        Thread {
            generateSequence(::readLine).forEach(lines::put)
            lines.put(END)
        }.apply { isDaemon = true }.start()
        val phone = Phone { println(it) }.launch()
        while (true) {
            val line = lines.poll(5, TimeUnit.MILLISECONDS)?.trim()
            if (line == null) {
                phone.tick(0)
                continue
            }
            if (line === END) break
            if (line.isEmpty() || line.startsWith("#")) continue
            val (command, argument) = line.split(Regex("\\s+"), limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            runCatching { host(phone, command, argument) }.onFailure { println("host error: $it") }
            phone.pcmBytes.getAndSet(0).takeIf { it > 0 }?.let { println("audio output: $it PCM bytes") }
        }
        phone.finish()
    }

    private fun host(phone: Phone, command: String, argument: String) {
        when {
            command.contains('/') -> {
                val (method, json) = argument.split(Regex("\\s+"), limit = 2).let { it[0] to it.getOrElse(1) { "{}" } }
                phone.call(command, method, Phone.unwrap(JSONObject(json)))
            }
            command == "sleep" -> phone.sleep(argument.toLong())
            command == "downloads" -> Downloads.run(phone.app)
            command == "allow-installs" -> {
                shadowOf(phone.app.packageManager).setCanRequestPackageInstalls(true)
                phone.background()
                phone.foreground()
                phone.sleep(1_000)
            }
            command == "push" -> FirebaseMessaging.getInstance().deliver(
                JSONObject(argument).let { data -> data.keys().asSequence().associateWith { data.getString(it) } },
            )
            command == "newtoken" -> FirebaseMessaging.getInstance().issueNewToken()
            command == "background" -> phone.background()
            command == "foreground" -> phone.foreground()
            command == "tap" -> argument.split(Regex("\\s+"), limit = 2).let { phone.tap(it[0].toInt(), it.getOrNull(1)) }
            else -> println("host error: unknown command $command")
        }
        phone.tick(0)
    }

    private companion object {
        val END = String(charArrayOf('\u0000'))
    }
}
