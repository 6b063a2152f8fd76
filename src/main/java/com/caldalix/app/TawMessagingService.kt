/*
 * Turns incoming Firebase data messages into system notifications for incoming calls and private
 * messages, and sends call declines to the server over HTTPS. onMessageReceived passes the payload
 * to deliverNotification. That method prunes expired call markers, checks the recipient, the type,
 * the foreground state and the notification permission, makes sure the channel exists, then builds
 * and posts the notification with its PendingIntents. Shared preferences, reached through
 * TawPushBridge, hold the state used here: "username", "ended:<callId>" expiry times, the
 * "notified" message IDs and the "token_changed" flag. deliverCallDecline wraps postCallDecline
 * and retries it once.
 */
package com.caldalix.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class TawMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // The flag is saved before the optional callback runs, so the change stays recorded when
        // tokenChanged is null.
        TawPushBridge.preferences(this).edit().putBoolean("token_changed", true).apply()
        TawPushBridge.tokenChanged?.invoke()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        try {
            // Any RuntimeException thrown while building or posting drops this one message without
            // a notification.
            deliverNotification(message.data)
        } catch (error: RuntimeException) {
            // Only the exception type is logged, never the payload fields.
            Log.w("TawPush", "notification_failed:${error.javaClass.simpleName}")
        }
    }

    private fun deliverNotification(data: Map<String, String>) {
        val preferences = TawPushBridge.preferences(this)
        // Removes every "ended:" entry whose stored time has passed. A non-Long value counts as 0
        // and is removed too. For example, an entry of 1000 is dropped when the clock reads 2000.
        // The editor is opened only when something expired.
        preferences.all.filterKeys { it.startsWith("ended:") }
            .filterValues { (it as? Long ?: 0L) <= System.currentTimeMillis() }
            .takeIf { it.isNotEmpty() }
            ?.let { expired -> preferences.edit().apply { expired.keys.forEach { remove(it) } }.apply() }

        val expectedUsername = preferences.getString("username", "") ?: ""
        // With no stored username, every push is dropped. A push without recipient_username never
        // matches a non-empty stored name.
        if (expectedUsername.isEmpty()) return
        if (data["recipient_username"] != expectedUsername) return

        val notificationManager = getSystemService(NotificationManager::class.java)
        val type = data["type"] ?: return
        val callId = data["call_id"].orEmpty()
        // Cancellation comes before the foreground and permission checks, so a ringing alert is
        // dismissed even while the app is visible. The call_id may be empty here.
        if (type == "call_cancelled") {
            TawPushBridge.dismissCallAlert(this, callId)
            return
        }
        if (TawPushBridge.foreground.get()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return

        val usernameFromServer = data["sender_username"] ?: return
        // sender_username must be 1 to 100 characters long. The trimmed title falls back to it
        // when blank and is then also cut to 100 characters.
        if (usernameFromServer.isEmpty() || usernameFromServer.length > 100) return
        val displayName = (data["title"]?.trim()?.takeIf { it.isNotEmpty() } ?: usernameFromServer).take(100)
        val isCall = type == "incoming_call"
        val isMessage = type == "private_message"
        if (!isCall && !isMessage) return

        // A missing or non-numeric expires_at becomes 0, which always fails the call expiry check
        // below.
        val expiresAt = data["expires_at"]?.toLongOrNull() ?: 0L
        if (isCall) {
            // A call id must be 8 to 80 letters, digits, underscores or hyphens, so "abc" is
            // rejected as too short. A call also stops here if its ended marker still lies in the
            // future.
            if (!callId.matches(Regex("[a-zA-Z0-9_-]{8,80}")) || expiresAt <= System.currentTimeMillis()) {
                return
            }
            if (preferences.getLong("ended:$callId", 0L) > System.currentTimeMillis()) {
                return
            }
        }

        cancelLegacyCallAlerts(this)

        val channelId = when {
            isCall -> CALL_CHANNEL_ID
            else -> MESSAGE_CHANNEL_ID
        }
        val ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        // The channel is created only when it does not exist yet. Once it exists, its settings
        // stay as the system holds them. For calls, the importance and vibration come from the v2
        // channel when it exists; otherwise they default to high importance and vibration on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            notificationManager.getNotificationChannel(channelId) == null
        ) {
            val priorCallChannel = if (isCall) notificationManager.getNotificationChannel(OLD_CALL_CHANNEL_ID) else null
            NotificationChannel(
                channelId,
                if (isCall) "مكالمات Taw" else "رسائل Taw",
                priorCallChannel?.importance ?: NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                enableVibration(priorCallChannel?.shouldVibrate() ?: true)
                if (isCall) {
                    // These ringtone attributes make the channel sound play with ringtone usage
                    // rather than as a plain notification sound.
                    val ringtoneAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                    // The v2 sound counts as chosen by the user when it differs from the default
                    // notification sound or, on API 30 and above, when hasUserSetSound reports it.
                    // Otherwise the default ringtone is used.
                    val defaultRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                    // Keep the old channel's sound if the user changed it, even to silence.
                    val selectedRingtone = if (priorCallChannel != null && (
                            priorCallChannel.sound != defaultRingtone || (
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && priorCallChannel.hasUserSetSound()
                                )
                            )
                    ) priorCallChannel.sound else ringtone
                    setSound(selectedRingtone, ringtoneAttributes)
                }
            }.let(notificationManager::createNotificationChannel)
        }

        // Builds the MainActivity intent for a given action. CLEAR_TOP with SINGLE_TOP lets an
        // existing instance on top receive it instead of stacking a new one. Call fields are
        // blanked for messages, and seal is given the intent after every extra is set.
        val tapIntent = { action: String ->
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("taw_push_type", type)
                putExtra("taw_to", expectedUsername)
                putExtra("taw_from", usernameFromServer)
                putExtra("taw_call_id", if (isCall) callId else "")
                putExtra("taw_expires_at", if (isCall) expiresAt.toString() else "0")
                putExtra("taw_action", action)
                TawNotificationActions.seal(this@TawMessagingService, this)
            }
        }
        // The request code hashes the type, call id, message_id and action, then masks the result
        // to a non-negative value. Because each action gets its own code, "open" and "accept" do
        // not overwrite each other under FLAG_UPDATE_CURRENT. A missing message_id becomes the
        // text "null" in the key.
        val openIntent = PendingIntent.getActivity(
            this,
            "$type:$callId:${data["message_id"]}:open".hashCode() and 0x7fff_ffff,
            tapIntent("open"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // A message body is cut to 160 characters. Calls use a fixed summary.
        val summary = if (isCall) "مكالمة صوتية واردة" else data["body"]?.take(160) ?: "رسالة جديدة"
        // Messages disappear when tapped. Calls stay until they are answered, declined or timed
        // out.
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.taw_notification)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.taw_notification_logo))
            .setColor(ContextCompat.getColor(this, R.color.taw_notification_accent))
            .setContentTitle(displayName)
            .setContentText(summary)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setContentIntent(openIntent)
            .setAutoCancel(!isCall)

        val notificationId: Int
        val notifiedAfterAdd: Set<String>?
        if (isCall) {
            notificationId = TawPushBridge.callNotificationId(callId)
            // The decline broadcast reuses notificationId as its request code and carries the
            // decline_token for the receiver.
            val declineIntent = PendingIntent.getBroadcast(
                this,
                notificationId,
                Intent(this, TawCallDeclineReceiver::class.java).apply {
                    putExtra("call_id", callId)
                    putExtra("to", expectedUsername)
                    putExtra("token", data["decline_token"])
                },
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // The remaining call time is clamped to between 1 and 45000 ms. With 60 s left the
            // alert times out after 45 s. An already past expiry gives 1 ms.
            builder
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setTimeoutAfter(
                    (expiresAt - System.currentTimeMillis()).coerceIn(1L, 45_000L),
                )
                .setStyle(NotificationCompat.BigTextStyle().bigText(summary))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "رفض", declineIntent)
                .addAction(
                    android.R.drawable.sym_action_call,
                    "قبول",
                    PendingIntent.getActivity(
                        this,
                        "$type:$callId:${data["message_id"]}:accept".hashCode() and 0x7fff_ffff,
                        tapIntent("accept"),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    ),
                )
            // A call whose notification is still showing is not posted again, so repeated pushes
            // for the same call don't restart the alert.
            if (notificationManager.activeNotifications.any { it.id == notificationId }) return
            // Before API 26 there are no channels, so sound on the ring stream and vibration are
            // set on the notification itself.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder.setSound(ringtone, AudioManager.STREAM_RING)
                    .setVibrate(longArrayOf(0, 250, 200, 250))
            }
            notifiedAfterAdd = null
        } else {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(summary))
            // Messages without a message_id are dropped. The stored set is copied before it is
            // changed, because the set returned by getStringSet must not be modified. If add
            // returns false, the id was already notified and the duplicate is ignored.
            val messageId = data["message_id"] ?: return
            val updated = preferences.getStringSet("notified", emptySet())!!.toMutableSet()
            if (!updated.add(messageId)) return
            notificationId = "message:$messageId".hashCode() and 0x3fff_ffff
            // The saved history is cut to at most 128 ids.
            notifiedAfterAdd = updated.toList().takeLast(128).toSet()
        }

        val builtNotification = builder.build()
        // Expiry and the ended marker are checked again right before posting, since the call may
        // have ended while the notification was being built. FLAG_INSISTENT repeats the sound
        // until the notification is cancelled or opened.
        if (isCall) {
            val enqueuedAt = System.currentTimeMillis()
            if (expiresAt <= enqueuedAt ||
                preferences.getLong("ended:$callId", 0L) > enqueuedAt
            ) return
            builtNotification.flags = builtNotification.flags or Notification.FLAG_INSISTENT
        }
        notificationManager.notify(notificationId, builtNotification)
        // The message id is saved only after notify succeeds, so a failure before posting leaves
        // the message free to notify again.
        notifiedAfterAdd?.let {
            preferences.edit().putStringSet("notified", it).apply()
        }
    }

}

/**
 * v3 is the current call channel. v2 is only read to carry over the user's call settings.
 */
private const val CALL_CHANNEL_ID = "taw_incoming_calls_v3"
private const val OLD_CALL_CHANNEL_ID = "taw_incoming_calls_v2"
private const val MESSAGE_CHANNEL_ID = "taw_private_messages_v1"

// Cancels alerts still posted on the retired v1 call channel.
internal fun cancelLegacyCallAlerts(context: Context) {
    // Notification channels exist only from API 26, so older devices have nothing to cancel.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val notificationManager = context.getSystemService(NotificationManager::class.java)
    notificationManager.activeNotifications
        .filter { it.notification.channelId == "taw_incoming_calls_v1" }
        .forEach { notificationManager.cancel(it.id) }
}

// Two attempts: I/O failures, 408, 429 and 5xx are retried once after a short pause.
private const val CALL_DECLINE_RETRY_DELAY_MS = 200L
private const val CALL_DECLINE_CONNECT_TIMEOUT_MS = 1_500
private const val CALL_DECLINE_READ_TIMEOUT_MS = 2_000
private const val TAW_CALL_DECLINE_URL = "https://push.example/api/v1/push/call-decline"

/**
 * Returns true only for a 2xx status. The request and wait functions can be swapped in, for
 * example in tests. An IOException becomes a null status and is retried, while any
 * RuntimeException ends with false at once. Trace: 503 first, wait 200 ms, then 204 gives true. A
 * 404 gives false with no retry. Two failures in a row fall through to false.
 */
internal fun deliverCallDecline(
    token: String,
    request: (String) -> Int? = ::postCallDecline,
    wait: (Long) -> Unit = Thread::sleep,
): Boolean {
    repeat(2) { attempt ->
        val status = try {
            request(token)
        } catch (_: IOException) {
            null
        } catch (_: RuntimeException) {
            return false
        }
        if (status != null) {
            if (status in 200..299) return true
            // 3xx and the other 4xx codes apart from 408 and 429 are final failures.
            if (status < 500 && status != 408 && status != 429) return false
        }
        if (attempt == 0) {
            try {
                wait(CALL_DECLINE_RETRY_DELAY_MS)
            } catch (_: InterruptedException) {
                // Restore the interrupt flag and skip the second attempt.
                Thread.currentThread().interrupt()
                return false
            }
        }
    }
    return false
}

/**
 * Sends {"token": token} as a UTF-8 JSON POST and returns the status code. Redirects are not
 * followed, so a 3xx comes back as the status and counts as a failure. The connection is released
 * in finally, even when writing or reading throws.
 */
private fun postCallDecline(token: String): Int {
    val connection = URL(TAW_CALL_DECLINE_URL).openConnection() as HttpsURLConnection
    return try {
        connection.connectTimeout = CALL_DECLINE_CONNECT_TIMEOUT_MS
        connection.readTimeout = CALL_DECLINE_READ_TIMEOUT_MS
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        val body = JSONObject().put("token", token).toString()
            .toByteArray(Charsets.UTF_8)
        connection.outputStream
            .use { output -> output.write(body) }
        connection.responseCode
    } finally {
        connection.disconnect()
    }
}
