/*
 * The Android side of the start command and of the tests: Robolectric launches MainActivity as
 * Android does, and this class plays the rest of the phone in real time. It keeps the main looper
 * and the clock running, creates and starts each service the app starts (and destroys it when it
 * is stopped), hands an activity intent for MainActivity to the running activity, and reports each
 * reply, Dart-bound call and event, started activity and posted or removed notification as a line.
 * It is also the Dart side of the Flutter stand-in: call() calls a method on a channel.
 */
package com.caldalix.host

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.pm.Signature
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import com.caldalix.app.MainActivity
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.time.Duration
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioTrack

class Phone(private val print: (String) -> Unit = {}) {
    class Reply(val value: Any? = null, val code: String? = null, val message: String? = null, val implemented: Boolean = true) {
        override fun toString() = when {
            !implemented -> "not implemented"
            code != null -> "error $code ${JSONObject.quote(message)}"
            else -> "success ${json(value)}"
        }
    }

    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity get() = controller.get()
    val app = RuntimeEnvironment.getApplication()!!
    private val notifications = app.getSystemService(NotificationManager::class.java)
    private val services = linkedMapOf<String, ServiceController<out Service>>()
    private var shown = mapOf<Int, Notification>()
    private var last = realTime()
    private var startId = 0
    var inForeground = false
        private set

    /** Lines the app sent: replies, invokeMethod calls and events, started activities, notifications. */
    val output = mutableListOf<String>()
    val intents = mutableListOf<Intent>()
    /** PCM bytes the app has written to audio output. */
    val pcmBytes = AtomicLong()

    private fun report(line: String) {
        synchronized(output) { output += line }
        print(line)
    }

    /** The installed app is signed with the stubs/ key; the user has allowed notifications; Google's sign-in provider and the MP3 stack are there. */
    fun launch(): Phone {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val key = KeyStore.getInstance("PKCS12").apply { File("stubs/update-key.p12").inputStream().use { load(it, KEY_PASSWORD) } }
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            ApkArchiveShadow.signingInfo(listOf(Signature((key.getCertificate("taw") as X509Certificate).encoded)))
        GoogleAccountProvider.install(app)
        Mp3File.install()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> pcmBytes.addAndGet(data.size.toLong()) }
        controller.setup().windowFocusChanged(true)
        inForeground = true
        activity.flutterEngine!!.dartExecutor.binaryMessenger.dart = { channel, method, value ->
            report(if (method == "event") "event $channel ${json(value)}" else "invoke $channel $method ${json(value)}")
        }
        tick(0)
        return this
    }

    /** Dart calls [method]; waits up to [waitMs] for the reply, which is also reported when it comes later. */
    fun call(channel: String, method: String, arguments: Any? = null, waitMs: Long = 10_000): Reply? {
        val reply = AtomicReference<Reply>()
        fun answer(value: Reply) {
            reply.set(value)
            report("reply $channel $method $value")
        }
        activity.flutterEngine!!.dartExecutor.binaryMessenger.call(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) = answer(Reply(result))
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer(Reply(code = errorCode, message = errorMessage))
            override fun notImplemented() = answer(Reply(implemented = false))
        })
        val end = realTime() + waitMs
        do tick() while (reply.get() == null && realTime() < end)
        return reply.get()
    }

    /** Lets [ms] of real time pass while the app runs. */
    fun sleep(ms: Long) {
        val end = realTime() + ms
        do tick() while (realTime() < end)
    }

    fun tick(ms: Long = 5) {
        Thread.sleep(ms)
        val now = realTime()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
        last = now
        runServices()
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            intents += intent
            report("intent ${json(intent)}")
            if (intent.component?.className == MainActivity::class.java.name) {
                // As on Android, a singleTop activity gets the new intent while paused, then comes to the front.
                background()
                controller.newIntent(intent)
                foreground()
            }
        }
        val active = notifications.activeNotifications.associate { it.id to it.notification }
        (shown.keys - active.keys).forEach { report("notification removed {\"id\":$it}") }
        active.filter { shown[it.key] !== it.value }.forEach { (id, notification) -> report("notification ${json(id, notification)}") }
        shown = active
    }

    private fun runServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val service = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
            service.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) destroy(shadowOf(app).nextStoppedService?.component?.className ?: break)
        services.filterValues { shadowOf(it.get()).isStoppedBySelf }.keys.forEach(::destroy)
    }

    /** As Android does, a destroyed service's foreground notification goes with it. */
    private fun destroy(name: String) {
        val service = services.remove(name) ?: return
        val id = shadowOf(service.get()).lastForegroundNotificationId
        service.destroy()
        if (id != 0) notifications.cancel(id)
    }

    private fun json(id: Int, notification: Notification) = JSONObject()
        .put("id", id)
        .put("channel", notification.channelId)
        .put("title", notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString())
        .put("text", notification.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())
        .put("actions", JSONArray(notification.actions.orEmpty().map { it.title.toString() }))
        .put("foregroundServiceType", services.values.map { it.get() }
            .firstOrNull { shadowOf(it).lastForegroundNotificationId == id }?.let { service ->
                (0..30).map { 1 shl it }.filter { service.foregroundServiceType and it != 0 }.joinToString("|", transform = ServiceInfo::foregroundServiceTypeToLabel)
            })

    /** The user leaves the app (it pauses) or returns to it (it resumes). */
    fun background() {
        if (inForeground) controller.pause()
        inForeground = false
    }

    fun foreground() {
        if (!inForeground) controller.resume()
        inForeground = true
    }

    /** Taps notification [id], or its action button given by title or index, and Android sends its PendingIntent. */
    fun tap(id: Int, action: String? = null) {
        val notification = shown[id] ?: error("no notification $id")
        val pending: PendingIntent = if (action == null) notification.contentIntent else notification.actions
            .let { actions -> actions.firstOrNull { it.title.toString() == action } ?: actions[action.toInt()] }.actionIntent
        pending.send()
        if (action == null && notification.flags and Notification.FLAG_AUTO_CANCEL != 0) notifications.cancel(id)
        tick()
    }

    /** The user leaves the app for good: it pauses, stops and is destroyed. */
    fun finish() {
        if (activity.isDestroyed) return
        background()
        controller.stop().destroy()
        tick(0)
    }

    companion object {
        val KEY_PASSWORD = "android".toCharArray()

        /** The wall clock, which Robolectric leaves real; its looper clock moves only as tick() idles it. */
        fun realTime() = System.currentTimeMillis()

        /** As a JSON text; byte arrays become "base64:...". */
        fun json(value: Any?): String = when (val wrapped = wrap(value)) {
            is String -> JSONObject.quote(wrapped)
            else -> wrapped.toString()
        }

        private fun wrap(value: Any?): Any = when (value) {
            null -> JSONObject.NULL
            is ByteArray -> "base64:" + Base64.encodeToString(value, Base64.NO_WRAP)
            is Map<*, *> -> JSONObject().apply { value.forEach { (key, item) -> put(key.toString(), wrap(item)) } }
            is Iterable<*> -> JSONArray(value.map(::wrap))
            is Array<*> -> JSONArray(value.map(::wrap))
            is Intent -> JSONObject().put("action", value.action).put("type", value.type)
                .put("data", value.dataString).put("component", value.component?.className).put("extras", wrap(value.extras))
            is Bundle -> wrap(value.keySet().associateWith { @Suppress("DEPRECATION") value.get(it) })
            is Number, is Boolean -> value
            else -> value.toString()
        }

        /** Turns JSON into what the Flutter codec hands the app; "base64:..." becomes a byte array. */
        fun unwrap(value: Any?): Any? = when (value) {
            JSONObject.NULL, null -> null
            is JSONObject -> value.keys().asSequence().associateWith { unwrap(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { unwrap(value.get(it)) }
            is String -> if (value.startsWith("base64:")) Base64.decode(value.substring(7), Base64.DEFAULT) else value
            else -> value
        }
    }
}
