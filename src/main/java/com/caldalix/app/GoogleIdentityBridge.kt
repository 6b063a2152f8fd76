/*
 * Exposes Google sign-in and sign-out to Flutter over a method channel, backed by the AndroidX
 * Credential Manager. An "authenticate" call checks its client ID and nonce, then records its
 * Result as the single pending request along with a cancellation signal. The Credential Manager
 * callback, run on the main executor, completes that Result with the ID token string or an error
 * code. "signOut" clears credential state and always replies success. dispose cancels any
 * in-flight request, fails its pending Result as canceled, and detaches the handler.
 */
package com.caldalix.app

import android.app.Activity
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class GoogleIdentityBridge(
    private val activity: Activity,
    messenger: BinaryMessenger
) {
    private val channel = MethodChannel(messenger, "taw/google_identity")
    private val manager = CredentialManager.create(activity)
    /**
     * Result of the one authenticate call in flight; non-null means busy, and callbacks compare
     * against it by identity so each Result is answered at most once.
     */
    private var pending: MethodChannel.Result? = null
    /**
     * Signal for the in-flight request, kept so dispose can cancel it.
     */
    private var cancellation: CancellationSignal? = null

    init {
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "authenticate" -> {
                    val clientId = call.argument<String>("serverClientId")
                    val nonce = call.argument<String>("nonce")
                    // Rejects a blank client ID, one without the googleusercontent suffix, or a
                    // nonce that is not exactly 64 lowercase hex characters; a 64-character nonce
                    // containing "A" fails.
                    if (
                        clientId.isNullOrBlank() ||
                        !clientId.endsWith(".apps.googleusercontent.com") ||
                        nonce == null ||
                        !Regex("[a-f0-9]{64}").matches(nonce)
                    ) {
                        result.error("invalid_request", "تعذر تجهيز تسجيل الدخول", null)
                        return@setMethodCallHandler
                    }
                    // Only one sign-in runs at a time; a second call gets "busy" while the first
                    // keeps going.
                    if (pending != null) {
                        result.error("busy", "توجد محاولة تسجيل دخول قيد التنفيذ", null)
                        return@setMethodCallHandler
                    }
                    // Stored before the request starts, so dispose or the synchronous catch below
                    // can find and clear it.
                    pending = result
                    val signal = CancellationSignal()
                    cancellation = signal
                    try {
                        val option = GetSignInWithGoogleOption.Builder(clientId)
                            .setNonce(nonce)
                            .build()
                        val request = GetCredentialRequest.Builder()
                            .addCredentialOption(option)
                            .build()
                        // Callbacks run on the activity's main executor, which keeps every read
                        // and write of pending and cancellation on the main thread.
                        manager.getCredentialAsync(
                            activity,
                            request,
                            signal,
                            ContextCompat.getMainExecutor(activity),
                            object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                                override fun onResult(response: GetCredentialResponse) {
                                    // If dispose already answered this Result, or a newer call
                                    // replaced it, returning here avoids replying twice on the
                                    // same Result.
                                    if (pending !== result) return
                                    pending = null
                                    cancellation = null
                                    try {
                                        val credential = response.credential
                                        // Only a custom credential of the Google ID token type
                                        // yields a token; any other credential gets
                                        // invalid_credential.
                                        if (
                                            credential is CustomCredential &&
                                            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                        ) {
                                            result.success(
                                                GoogleIdTokenCredential
                                                    .createFrom(credential.data)
                                                    .idToken
                                            )
                                        } else {
                                            result.error(
                                                "invalid_credential",
                                                "تعذر التحقق من حساب Google",
                                                null
                                            )
                                        }
                                    } catch (_: Exception) {
                                        // createFrom can throw on malformed credential data; this
                                        // reports it with the same error code as a wrong
                                        // credential type.
                                        result.error(
                                            "invalid_credential",
                                            "تعذر التحقق من حساب Google",
                                            null
                                        )
                                    }
                                }

                                override fun onError(error: GetCredentialException) {
                                    if (pending !== result) return
                                    pending = null
                                    cancellation = null
                                    // User dismissal maps to canceled, a missing account maps to
                                    // unavailable, and every other failure maps to google_failed;
                                    // the message is then chosen from the code.
                                    val code = when (error) {
                                        is GetCredentialCancellationException -> "canceled"
                                        is NoCredentialException -> "unavailable"
                                        else -> "google_failed"
                                    }
                                    val message = when (code) {
                                        "canceled" -> "تم إلغاء تسجيل الدخول"
                                        "unavailable" -> "أضف حساب Google وتأكد من توفر خدمات Google Play"
                                        else -> "تعذر تسجيل الدخول عبر Google. تحقق من الشبكة وحساب الاختبار"
                                    }
                                    result.error(code, message, null)
                                }
                            }
                        )
                    } catch (_: Exception) {
                        // The builder or the call threw before any callback could run, so the
                        // state is cleared here; otherwise every later attempt would get "busy".
                        pending = null
                        cancellation = null
                        result.error("google_failed", "تعذر فتح تسجيل الدخول عبر Google", null)
                    }
                }
                "signOut" -> {
                    // No cancellation signal is passed, and both outcomes reply success(null), so
                    // the Dart side never sees signOut fail.
                    manager.clearCredentialStateAsync(
                        ClearCredentialStateRequest(),
                        null,
                        ContextCompat.getMainExecutor(activity),
                        object : CredentialManagerCallback<Void?, ClearCredentialException> {
                            override fun onResult(value: Void?) = result.success(null)
                            override fun onError(error: ClearCredentialException) {
                                result.success(null)
                            }
                        }
                    )
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Must be called when the activity goes away so that a waiting Dart future is not left
     * unanswered.
     */
    fun dispose() {
        val current = pending
        // Clearing pending before cancelling makes any callback that still arrives fail its
        // identity check, so this request is answered exactly once, here, with canceled.
        pending = null
        cancellation?.cancel()
        cancellation = null
        current?.error("canceled", "تم إلغاء تسجيل الدخول", null)
        // Detaching the handler stops further calls from reaching this bridge.
        channel.setMethodCallHandler(null)
    }
}
