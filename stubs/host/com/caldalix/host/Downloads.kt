/*
 * Plays Android's download service, which Robolectric only records: a newly enqueued download is
 * pending (Robolectric leaves its status 0; the shadow below sets it), and run() fetches each
 * pending download's URL into its destination, marks it successful with its sizes and sends
 * ACTION_DOWNLOAD_COMPLETE.
 */
package com.caldalix.host

import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import java.io.File
import java.net.URL
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDownloadManager

@Implements(DownloadManager::class)
class PendingDownloadShadow : ShadowDownloadManager() {
    @Implementation
    public override fun enqueue(request: DownloadManager.Request): Long =
        super.enqueue(request).also { shadowOf(request).status = DownloadManager.STATUS_PENDING }
}

object Downloads {
    private fun forEach(app: Application, block: (Long, ShadowDownloadManager.ShadowRequest) -> Unit) {
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        var found = 0
        var id = 0L
        while (found < manager.requestCount && id < 10_000) {
            val request = manager.getRequest(id++) ?: continue
            found++
            block(id - 1, shadowOf(request))
        }
    }

    fun run(app: Application) = forEach(app) { id, request ->
        if (request.status != DownloadManager.STATUS_PENDING) return@forEach
        val target = File(request.destination.path!!)
        target.parentFile!!.mkdirs()
        URL(request.uri.toString()).openStream().use { input -> target.outputStream().use { input.copyTo(it) } }
        request.totalSize = target.length()
        request.bytesSoFar = target.length()
        request.status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.packageName).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
    }
}
