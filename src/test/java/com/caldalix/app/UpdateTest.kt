package com.caldalix.app

import android.content.Intent
import android.provider.Settings
import com.caldalix.host.Downloads
import com.sun.net.httpserver.HttpServer
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppTest() {
    private val update = File("src/test/resources/apk/update-2.apk")
    private val otherKey = File("src/test/resources/apk/other-key-2.apk")
    /**
     * Hashed with the app's own hashStream, so enqueue sends a digest that matches the served
     * file.
     */
    private val sha256 = update.inputStream().use(TawVerifiedApkFiles::hashStream)

    private fun status(method: String = "getApkDownloadStatus", arguments: Any? = null) =
        phone.call("taw/app_update", method, arguments)!!.value as Map<*, *>

    private fun enqueue(url: String) = status(
        "enqueueApkDownload",
        mapOf("url" to url, "sha256" to sha256, "fileSizeBytes" to update.length().toInt(), "buildNumber" to 2),
    )

    /**
     * Matches a view intent with the APK MIME type for the taw_updates content URI named after
     * build 2 and this hash, granting read access.
     */
    private fun installerOpened() = phone.intents.any {
        it.action == Intent.ACTION_VIEW && it.type == "application/vnd.android.package-archive" &&
            it.data.toString().startsWith("content://com.caldalix.app.taw_updates/taw_updates/taw-2-$sha256.apk") &&
            it.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0
    }

    /**
     * Pauses and resumes the activity after allowing installs, as a user coming back from settings
     * would.
     */
    private fun allowInstalls() {
        shadowOf(phone.app.packageManager).setCanRequestPackageInstalls(true)
        phone.background()
        phone.foreground()
    }

    @Test
    fun downloadedUpdateOpensTheInstallerFromItsNotificationOnceInstallsAreAllowed() {
        // Port 0 lets the system pick a free port, which the URL reads back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/u.apk") { exchange ->
                exchange.sendResponseHeaders(200, update.length())
                exchange.responseBody.use { update.inputStream().copyTo(it) }
            }
            start()
        }
        try {
            assertEquals("pending", enqueue("http://127.0.0.1:${server.address.port}/u.apk")["state"])
            // Downloads.run fetches each pending download before returning, so the server can be
            // stopped before the status is read.
            Downloads.run(phone.app)
        } finally {
            server.stop(0)
        }
        assertEquals(mapOf("state" to "downloaded", "bytesSoFar" to update.length(), "totalBytes" to update.length(), "buildNumber" to 2), status())
        phone.tap(31_006)
        // Installs are not yet allowed, so the tap first leads to the unknown-sources settings
        // screen and the installer stays closed.
        waitFor { phone.intents.any { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES } }
        assertFalse(installerOpened())
        allowInstalls()
        waitFor(::installerOpened)
        assertEquals("installing", phone.call("taw/app_update", "installDownloadedUpdate")!!.value)
    }

    @Test
    fun localApkIsInstalledOnlyWhenSignedWithTheInstalledKey() {
        allowInstalls()
        // Launch gave the installed app the stubs key, so the other-key APK is refused. A missing
        // file is refused the same way.
        assertEquals("not_ready", phone.call("taw/app_update", "installApk", mapOf("path" to otherKey.path))!!.value)
        assertEquals("installing", phone.call("taw/app_update", "installApk", mapOf("path" to update.path))!!.value)
        assertTrue(installerOpened())
        assertEquals("not_ready", phone.call("taw/app_update", "installApk", mapOf("path" to "/no/such.apk"))!!.value)
    }

    @Test
    fun aSecondRequestWhileOneIsPreparingIsNotReady() {
        val first = mutableListOf<Any?>()
        // Calls the messenger directly so nothing waits for this reply, which leaves the first
        // request preparing when the second call arrives.
        phone.activity.flutterEngine!!.dartExecutor.binaryMessenger.call(
            "taw/app_update", "installApk", mapOf("path" to update.path),
            object : MethodChannel.Result {
                override fun success(result: Any?) { first += result }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
                override fun notImplemented() {}
            },
        )
        assertEquals("not_ready", phone.call("taw/app_update", "installDownloadedUpdate")!!.value)
        waitFor { first.isNotEmpty() }
        // The first request finishes as permission_required because this test never allows
        // installs.
        assertEquals(listOf("permission_required"), first)
    }

    @Test
    fun cancelRemovesTheDownloadAndItsStatus() {
        assertEquals(mapOf("state" to "none"), status())
        assertEquals("not_ready", phone.call("taw/app_update", "installDownloadedUpdate")!!.value)
        // The download is never run, so the URL only has to be well formed.
        enqueue("http://127.0.0.1:9/u.apk")
        assertEquals(true, phone.call("taw/app_update", "cancelApkDownload")!!.value)
        assertEquals(mapOf("state" to "none"), status())
        assertEquals(false, phone.call("taw/app_update", "cancelApkDownload")!!.value)
    }

    @Test
    fun missingUpdateMetadataOrPathIsRefused() {
        val complete = mapOf("url" to "http://x/u.apk", "sha256" to sha256, "fileSizeBytes" to 1L, "buildNumber" to 2)
        for (missing in complete.keys) {
            // Each pass drops one key and passes that key as the assertion message, so a failure
            // names the missing field.
            assertEquals(missing, "INVALID_UPDATE", phone.call("taw/app_update", "enqueueApkDownload", complete - missing)!!.code)
        }
        assertEquals("INVALID_APK", phone.call("taw/app_update", "installApk", mapOf("path" to " "))!!.code)
    }
}
