package com.caldalix.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class TawCallDeclineReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val callId = intent.getStringExtra("call_id") ?: return
        val expectedUser = intent.getStringExtra("to") ?: return
        val storedUser = TawPushBridge.preferences(context).getString("username", "")
        if (storedUser != expectedUser) return
        TawPushBridge.dismissCallAlert(context, callId)
        val token = intent.getStringExtra("token")?.takeIf { it.length <= 2048 } ?: return
        val pending = goAsync()
        // Deliver the decline off the main thread while keeping the broadcast alive.
        Thread {
            try {
                if (!deliverCallDecline(token)) Log.w("TawPush", "call_decline_unconfirmed")
            } finally {
                pending.finish()
            }
        }.start()
    }
}
