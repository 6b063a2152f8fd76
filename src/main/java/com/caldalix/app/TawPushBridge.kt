/*
 * Connects Flutter to push notifications over the "taw/push_notifications" method channel. On
 * construction it runs cancelLegacyCallAlerts, ignoring failures, and registers a token-change
 * callback. It also handles the launching intent without emitting. handleIntent turns an intent
 * into an event map only after TawNotificationActions.consume accepts its proof. The event waits
 * in pending until Flutter takes or acknowledges it, and is also sent as "notificationAction" when
 * emit is true.
 */
package com.caldalix.app

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessaging
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class TawPushBridge(
    private val activity: Activity,
    messenger: BinaryMessenger
) {
    private val channel = MethodChannel(messenger, "taw/push_notifications")
    /**
     * Latest accepted event, cleared by takeLaunchEvent, by a matching acknowledgeEvent or by an
     * account change.
     */
    private var pending: Map<String, String>? = null

    init {
        runCatching { cancelLegacyCallAlerts(activity) }
        tokenChanged = {
            Handler(Looper.getMainLooper()).post {
                channel.invokeMethod("tokenChanged", null)
            }
        }
        // With emit false the launch event is only stored, and Flutter fetches it through
        // takeLaunchEvent.
        handleIntent(activity.intent, emit = false)
        // Each branch answers its result once. getToken answers later, when the Firebase task
        // completes.
        channel.setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            when (call.method) {
                "getToken" -> FirebaseMessaging.getInstance().token
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) result.success(task.result)
                        else result.error(
                            "PUSH_UNAVAILABLE", "Push registration unavailable", null
                        )
                    }
                "setAccount" -> {
                    // A missing username becomes "" and is still stored as the account.
                    val value = call.argument<String>("username").orEmpty()
                    if (value.length > 100) {
                        result.error("INVALID_ACCOUNT", "Invalid account", null)
                    } else {
                        // Only a real account change drops the pending event and cancels every
                        // shown notification.
                        if (TawNotificationActions.setAccount(activity, value)) {
                            pending = null
                            activity.getSystemService(NotificationManager::class.java).cancelAll()
                        }
                        result.success(null)
                    }
                }
                "takeLaunchEvent" -> {
                    // The reply comes before the clear, so each event is handed over at most once.
                    result.success(pending)
                    pending = null
                }
                "acknowledgeEvent" -> {
                    // The event is cleared only on an id match, so acknowledging an old event
                    // leaves a newer one in place.
                    if (pending?.get("event_id") == call.argument<String>("event_id")) {
                        pending = null
                    }
                    result.success(null)
                }
                "wasNotified" -> {
                    val id = call.argument<String>("message_id").orEmpty()
                    // A missing message_id is looked up as "".
                    val notified = preferences(activity)
                        .getStringSet("notified", emptySet())!!
                    result.success(id in notified)
                }
                "dismissCall" -> {
                    dismissCallAlert(activity, call.argument<String>("call_id").orEmpty())
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    fun handleIntent(intent: Intent?, emit: Boolean = true) {
        // Any exception from consume counts as a rejection, and no extras are read until the proof
        // passes.
        if (!runCatching { TawNotificationActions.consume(activity, intent) }
                .getOrDefault(false)
        ) return
        intent ?: return
        val type = intent.getStringExtra("taw_push_type") ?: return
        val to = intent.getStringExtra("taw_to") ?: return
        val from = intent.getStringExtra("taw_from") ?: return
        val event = mutableMapOf(
            "type" to type,
            "to" to to,
            "from" to from,
            "event_id" to UUID.randomUUID().toString()
        )
        listOf("call_id", "action", "expires_at").forEach { key ->
            intent.getStringExtra("taw_$key")?.let { event[key] = it }
        }
        // consume already removed the proof extra and this line removes the type, so the same
        // Intent object cannot yield a second event.
        intent.removeExtra("taw_push_type")
        // For calls, the alert is cancelled and marked ended, so consume rejects other proofs for
        // that call for two minutes.
        if (type == "incoming_call") dismissCallAlert(activity, event["call_id"] ?: return)
        pending = event
        if (emit) channel.invokeMethod("notificationAction", event)
    }

    /**
     * Only this bridge's hooks are cleared; the foreground flag and the preferences are untouched.
     */
    fun dispose() {
        tokenChanged = null
        channel.setMethodCallHandler(null)
    }

    companion object {
        val foreground = AtomicBoolean(false)

        @Volatile
        var tokenChanged: (() -> Unit)? = null

        fun preferences(context: Context): SharedPreferences =
            context.getSharedPreferences("taw_push", Context.MODE_PRIVATE)

        // Call notifications use ids in the upper range so they never clash with other notifications
        fun callNotificationId(id: String) =
            0x40000000 + (("call:" + id).hashCode() and 0x3fffffff)

        /**
         * Blank ids are ignored. The "ended:<id>" marker lasts 120,000 ms. The cancelled id lies
         * between 0x40000000 and 0x7fffffff because the mask keeps 30 bits.
         */
        fun dismissCallAlert(context: Context, id: String) {
            if (id.isBlank()) return
            preferences(context)
                .edit()
                .putLong("ended:$id", System.currentTimeMillis() + 120_000)
                .apply()
            context.getSystemService(NotificationManager::class.java)
                .cancel(callNotificationId(id))
        }
    }
}
