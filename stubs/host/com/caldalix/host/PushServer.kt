/*
 * Stand-in for the push server's call-decline endpoint (the real one is not on these machines):
 * POST /api/v1/push/call-decline with JSON {"token": "..."} answers 204 and prints the decline;
 * anything else answers 4xx. It serves HTTPS on port 443 with the certificate of push.example in
 * stubs/push-server.p12. The app's runs (stubs/start, the tests) point push.example at this
 * machine with JVM settings: the hosts file stubs/push-hosts, and that certificate as trust store.
 */
package com.caldalix.host

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class PushServer(port: Int = 443, private val print: (String) -> Unit = ::println) {
    val declines = mutableListOf<String>()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/push-server.p12").inputStream().use { load(it, Phone.KEY_PASSWORD) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, Phone.KEY_PASSWORD) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
        server.createContext("/api/v1/push/call-decline") { exchange ->
            val token = runCatching {
                JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).getString("token")
            }.getOrNull()?.takeIf { it.isNotEmpty() }
            val status = when {
                exchange.requestMethod != "POST" -> 405
                token == null -> 400
                else -> 204
            }
            if (token != null && status == 204) {
                synchronized(declines) { declines += token }
                print("push server: call declined, token ${JSONObject.quote(token)}")
            }
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}

fun main() {
    PushServer()
    println("push server: listening on https://push.example (127.0.0.1:443)")
}
