package com.caldalix.app

import android.content.Context
import android.util.Base64
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.PasswordCredential
import com.caldalix.host.GoogleAccountProvider
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GoogleIdentityTest : AppTest() {
    private val clientId = "123-abc.apps.googleusercontent.com"
    private val nonce = "0123456789abcdef".repeat(4)

    private fun authenticate(arguments: Map<String, String?> = mapOf("serverClientId" to clientId, "nonce" to nonce)) =
        phone.call("taw/google_identity", "authenticate", arguments)!!

    private fun authenticateWithoutWaiting(answers: MutableList<String>) =
        phone.activity.flutterEngine!!.dartExecutor.binaryMessenger.call(
            "taw/google_identity", "authenticate", mapOf("serverClientId" to clientId, "nonce" to nonce),
            object : MethodChannel.Result {
                override fun success(result: Any?) { answers += "success" }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers += errorCode }
                override fun notImplemented() {}
            },
        )

    @Test
    fun signInAnswersAnIdTokenForTheRequest() {
        val token = authenticate().value as String
        val payload = JSONObject(String(Base64.decode(token.split(".")[1], Base64.URL_SAFE)))
        assertEquals(clientId, payload.getString("aud"))
        assertEquals(nonce, payload.getString("nonce"))
        assertNull(phone.call("taw/google_identity", "signOut")!!.value)
    }

    @Test
    fun malformedRequestsAreRefusedBeforeAskingGoogle() {
        assertEquals("invalid_request", authenticate(mapOf("serverClientId" to "123-abc.example.com", "nonce" to nonce)).code)
        assertEquals("invalid_request", authenticate(mapOf("serverClientId" to clientId, "nonce" to nonce.uppercase())).code)
        assertEquals("invalid_request", authenticate(mapOf("serverClientId" to clientId, "nonce" to nonce.drop(1))).code)
        assertEquals("invalid_request", authenticate(mapOf("serverClientId" to clientId)).code)
    }

    @Test
    fun onlyOneRequestRunsAndClosingTheAppCancelsIt() {
        val answers = mutableListOf<String>()
        authenticateWithoutWaiting(answers)
        authenticateWithoutWaiting(answers)
        phone.finish()
        assertEquals(listOf("busy", "canceled"), answers)
    }

    @Test
    fun noAccountIsUnavailable() {
        System.setProperty("taw.google.account", "")
        try {
            assertEquals("unavailable", authenticate().code)
        } finally {
            System.clearProperty("taw.google.account")
        }
    }

    class PasswordProvider(context: Context) : GoogleAccountProvider(context) {
        override fun onGetCredential(
            context: Context,
            request: GetCredentialRequest,
            cancellationSignal: android.os.CancellationSignal?,
            executor: java.util.concurrent.Executor,
            callback: androidx.credentials.CredentialManagerCallback<GetCredentialResponse, androidx.credentials.exceptions.GetCredentialException>,
        ) = callback.onResult(GetCredentialResponse(PasswordCredential("user", "secret")))
    }

    @Test
    fun anotherCredentialTypeIsRefused() {
        GoogleAccountProvider.install(phone.app, PasswordProvider::class.java)
        assertEquals("invalid_credential", authenticate().code)
    }
}
