package com.caldalix.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

class RoomAudioForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        current = this
        showForeground(false)
        when {
            !requested -> stopSelf(startId)
            microphone -> try {
                showForeground(true)
            } catch (_: SecurityException) {
                microphone = false
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        if (current === this) {
            current = null
            requested = false
            microphone = false
        }
        super.onDestroy()
    }

    private fun showForeground(microphoneCapture: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, "صوت الغرفة", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val open = Intent(this, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.taw_notification)
            .setContentTitle("جلسة الغرفة نشطة")
            .setContentText("اضغط للعودة إلى تطبيق Taw")
            .setContentIntent(
                PendingIntent.getActivity(this, NOTIFICATION_ID, open, PendingIntent.FLAG_IMMUTABLE)
            )
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or
                    if (microphoneCapture && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    } else {
                        0
                    }
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        private const val CHANNEL = "taw_room_audio"
        private const val NOTIFICATION_ID = 31005
        private var current: RoomAudioForegroundService? = null
        private var requested = false
        private var microphone = false

        fun start(context: Context) {
            if (requested) return
            requested = true
            try {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, RoomAudioForegroundService::class.java)
                )
            } catch (error: RuntimeException) {
                requested = false
                throw error
            }
        }

        fun setMicrophone(context: Context, enabled: Boolean) {
            if (!requested && enabled) start(context)
            if (!requested) return
            current?.showForeground(enabled)
            microphone = enabled
        }

        fun stop(context: Context) {
            requested = false
            microphone = false
            if (current == null) return
            current = null
            context.stopService(Intent(context, RoomAudioForegroundService::class.java))
        }
    }
}
