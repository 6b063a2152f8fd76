/*
 * Stand-in for Firebase Cloud Messaging, the push service that Google Play services runs on a
 * phone and that can't issue tokens on these machines. It issues this install's registration token
 * once and keeps it, and hands each new token and each data message to the app's messaging service
 * (the service declared for com.google.firebase.MESSAGING_EVENT) by starting it, as FCM does.
 */
package com.google.firebase.messaging

import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom
import java.util.Base64

private const val MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
private const val NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"

class FirebaseMessaging private constructor(private val context: Context) {
    private val preferences = context.getSharedPreferences("firebase_messaging_stand_in", Context.MODE_PRIVATE)

    val token: Task<String>
        get() = Tasks.forResult(synchronized(FirebaseMessaging) { preferences.getString("token", null) ?: issueNewToken() })

    /** The push service replacing this install's token, as FCM does when a token is refreshed. */
    fun issueNewToken(): String {
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(48).also(SecureRandom()::nextBytes))
        preferences.edit().putString("token", token).commit()
        deliver(Intent(NEW_TOKEN).putExtra("token", token))
        return token
    }

    /** The push service delivering a data message to this app. */
    fun deliver(data: Map<String, String>) =
        deliver(Intent(MESSAGING_EVENT).apply { data.forEach { (key, value) -> putExtra(key, value) } })

    private fun deliver(intent: Intent) {
        val service = context.packageManager.queryIntentServices(Intent(MESSAGING_EVENT).setPackage(context.packageName), 0)
            .first().serviceInfo
        context.startService(intent.setClassName(service.packageName, service.name))
    }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseMessaging {
            // FCM finds the application through its own start-up provider; the stand-in asks the framework.
            val application = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null)
            return FirebaseMessaging(application as Application)
        }
    }
}

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            NEW_TOKEN -> onNewToken(intent.getStringExtra("token").orEmpty())
            MESSAGING_EVENT -> onMessageReceived(
                RemoteMessage(intent.extras?.let { extras -> extras.keySet().associateWith { extras.getString(it).orEmpty() } }.orEmpty()),
            )
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}
}

class RemoteMessage(val data: Map<String, String>)
