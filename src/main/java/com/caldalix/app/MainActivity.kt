/*
 * Hosts the Flutter UI in a single Android activity and connects Dart method channels to native
 * work: room audio service control, share-sheet intents for moment, event and invite codes, and
 * update download and install. Immersive mode is kept by one posted runnable that hides the
 * navigation bar when focus returns, when the activity resumes and after the keyboard closes.
 * Update opening prepares the file on a background thread guarded by openingUpdate, then finishes
 * on the UI thread. If install permission is missing, the prepared update waits in
 * pendingUpdateInstall until onResume sees the permission granted. Bridges created in
 * configureFlutterEngine are disposed in onDestroy.
 */
package com.caldalix.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.ViewTreeObserver
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
  companion object {
    private const val UPDATE_CHANNEL = "taw/app_update"
    /**
     * Request code for the notification permission prompt; the enqueue call does not wait for the
     * user's answer.
     */
    private const val UPDATE_NOTIFICATION_PERMISSION_REQUEST = 31_004
  }

  private var roomMusicBridge: RoomMusicAudioBridge? = null
  private var googleIdentityBridge: GoogleIdentityBridge? = null
  private var pushBridge: TawPushBridge? = null
  private var keyboardWasVisible = false
  /**
   * Set only when openPreparedUpdate returns "permission_required", and always paired with
   * pendingUpdateInstall; onResume clears it once installs are allowed.
   */
  private var waitingForUpdateInstallPermission = false
  /**
   * True while a background prepare is running, so a second request answers "not_ready" instead of
   * starting another thread.
   */
  private var openingUpdate = false
  private var pendingUpdateInstall: TawUpdateDownloads.PreparedUpdate? = null

  /**
   * Conditions are checked when the runnable runs, not when it is posted, because it may run after
   * a delay once the activity is finishing, unfocused or showing the keyboard.
   */
  private val hideNavigationBar = Runnable {
    if (!isFinishing && !isDestroyed && window.decorView.hasWindowFocus() && !isKeyboardVisible()) {
      val controller = WindowCompat.getInsetsController(window, window.decorView)
      controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
      controller.hide(WindowInsetsCompat.Type.navigationBars())
    }
  }

  /**
   * Runs on every layout pass but acts only on the visible-to-hidden edge: previous pass visible
   * and this pass hidden schedules a hide 1000 ms later.
   */
  private val keyboardLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
    val keyboardVisible = isKeyboardVisible()
    if (keyboardWasVisible && !keyboardVisible) {
      scheduleNavigationBarHide(1_000)
    }
    keyboardWasVisible = keyboardVisible
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    window.decorView.keepScreenOn = true
    // Cleanup runs on its own thread so onCreate is not blocked by file work.
    Thread { TawUpdateDownloads.cleanupInstalledSnapshots(applicationContext) }.start()
    window.decorView.viewTreeObserver.addOnGlobalLayoutListener(keyboardLayoutListener)
    scheduleNavigationBarHide()
  }

  private fun isKeyboardVisible(): Boolean {
    val rootInsets = ViewCompat.getRootWindowInsets(window.decorView)
    // Null insets, for example before the view is attached, count as keyboard hidden.
    return rootInsets?.isVisible(WindowInsetsCompat.Type.ime()) == true
  }

  private fun scheduleNavigationBarHide(delayMs: Long = 0) {
    // Removing first leaves at most one pending hide, so the most recent call's delay wins.
    window.decorView.removeCallbacks(hideNavigationBar)
    window.decorView.postDelayed(hideNavigationBar, delayMs)
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    if (hasFocus) scheduleNavigationBarHide()
  }

  override fun onPause() {
    // Cleared here and set again in onResume, so the flag is true only between resume and pause.
    TawPushBridge.foreground.set(false)
    window.decorView.removeCallbacks(hideNavigationBar)
    super.onPause()
  }

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    pushBridge = TawPushBridge(this, flutterEngine.dartExecutor.binaryMessenger)

    MethodChannel(
      flutterEngine.dartExecutor.binaryMessenger,
      "taw/room_audio",
    ).setMethodCallHandler { call, result ->
      try {
        // Only RuntimeException is turned into a channel error; other exceptions are not caught
        // here.
        when (call.method) {
          "start" -> {
            RoomAudioForegroundService.start(this)
            result.success(null)
          }
          "microphone" -> {
            // A missing or non-boolean argument disables the microphone.
            val enabled = call.argument<Boolean>("enabled") == true
            RoomAudioForegroundService.setMicrophone(this, enabled)
            result.success(null)
          }
          "stop" -> {
            RoomAudioForegroundService.stop(this)
            result.success(null)
          }
          else -> result.notImplemented()
        }
      } catch (error: RuntimeException) {
        result.error("room_audio_unavailable", error.message, null)
      }
    }

    MethodChannel(
      flutterEngine.dartExecutor.binaryMessenger,
      "taw/moment_sharing",
    ).setMethodCallHandler { call, result ->
      if (call.method != "shareMoment") {
        result.notImplemented()
        return@setMethodCallHandler
      }
      val momentCode = call.argument<String>("code")
      // Parses the number after the prefix; removePrefix leaves the string unchanged if the prefix
      // is absent.
      val momentId = momentCode?.removePrefix("TAW-MOMENT:")?.toLongOrNull()
      // Rebuilding the code rejects anything that does not round-trip: "TAW-MOMENT:42" passes, but
      // "TAW-MOMENT:042" parses to 42 and rebuilds as "TAW-MOMENT:42", so it fails, and a bare
      // "42" fails for lacking the prefix.
      if (momentId == null || momentId <= 0 || momentCode != "TAW-MOMENT:$momentId") {
        result.error("INVALID_MOMENT", "Invalid Taw moment code", null)
        return@setMethodCallHandler
      }
      try {
        val intent = Intent(Intent.ACTION_SEND).apply {
          type = "text/plain"
          putExtra(
            Intent.EXTRA_TEXT,
            "لحظة على Taw\nرمز اللحظة: $momentCode\nافتح Taw ← اللحظات ← فتح رمز لحظة",
          )
        }
        // Failure to start the chooser is caught below and reported as SHARE_UNAVAILABLE.
        startActivity(Intent.createChooser(intent, "مشاركة رمز اللحظة"))
        result.success(null)
      } catch (error: Exception) {
        result.error("SHARE_UNAVAILABLE", "Unable to open Android sharing", null)
      }
    }

    MethodChannel(
      flutterEngine.dartExecutor.binaryMessenger,
      "taw/event_sharing",
    ).setMethodCallHandler { call, result ->
      if (call.method != "shareEvent") {
        result.notImplemented()
        return@setMethodCallHandler
      }
      val eventCode = call.argument<String>("code")
      val eventId = eventCode?.removePrefix("TAW-EVENT:")?.toLongOrNull()
      // Same round-trip check as moment codes, with the event prefix.
      if (eventId == null || eventId <= 0 || eventCode != "TAW-EVENT:$eventId") {
        result.error("INVALID_EVENT", "Invalid Taw event code", null)
        return@setMethodCallHandler
      }
      try {
        val intent = Intent(Intent.ACTION_SEND).apply {
          type = "text/plain"
          putExtra(
            Intent.EXTRA_TEXT,
            "فعالية على Taw\nرمز الفعالية: $eventCode\nافتح Taw ← الفعاليات ← فتح رمز فعالية",
          )
        }
        startActivity(Intent.createChooser(intent, "مشاركة رمز الفعالية"))
        result.success(null)
      } catch (error: Exception) {
        result.error("SHARE_UNAVAILABLE", "Unable to open Android sharing", null)
      }
    }

    MethodChannel(
      flutterEngine.dartExecutor.binaryMessenger,
      "taw/referral_sharing",
    ).setMethodCallHandler { call, result ->
      if (call.method != "shareInvite") {
        result.notImplemented()
        return@setMethodCallHandler
      }
      val inviteLink = call.argument<String>("link")
      // Only a well-formed invitation link is handed to Android's share sheet.
      if (inviteLink == null || !Regex("https://app-links\\.example/\\?invite=[0-9]{8}").matches(inviteLink)) {
        // matches tests the whole string, so extra text before or after the eight-digit number is
        // rejected.
        result.error("INVALID_INVITE", "Invalid Taw invitation link", null)
        return@setMethodCallHandler
      }
      try {
        val intent = Intent(Intent.ACTION_SEND).apply {
          type = "text/plain"
          putExtra(Intent.EXTRA_TEXT, "انضم إليّ في Taw\n$inviteLink\nألصق رابط الدعوة عند إنشاء حسابك.")
        }
        startActivity(Intent.createChooser(intent, "مشاركة رابط الدعوة"))
        result.success(null)
      } catch (error: Exception) {
        result.error("SHARE_UNAVAILABLE", "Unable to open Android sharing", null)
      }
    }

    googleIdentityBridge = GoogleIdentityBridge(
      this,
      flutterEngine.dartExecutor.binaryMessenger,
    )

    roomMusicBridge = RoomMusicAudioBridge(flutterEngine.dartExecutor.binaryMessenger)

    MethodChannel(
      flutterEngine.dartExecutor.binaryMessenger,
      UPDATE_CHANNEL,
    ).setMethodCallHandler { call, result ->
      when (call.method) {
        "getApkDownloadStatus" -> result.success(TawUpdateDownloads.status(this))
        "enqueueApkDownload" -> {
          val url = call.argument<String>("url")
          val sha256 = call.argument<String>("sha256")
          // Dart may send either Int or Long, so both are read as Number and converted.
          val sizeBytes = call.argument<Number>("fileSizeBytes")?.toLong()
          val buildNumber = call.argument<Number>("buildNumber")?.toInt()
          if (
            url.isNullOrBlank() ||
            sha256.isNullOrBlank() ||
            sizeBytes == null ||
            buildNumber == null
          ) {
            result.error("INVALID_UPDATE", "Missing Taw update metadata", null)
            return@setMethodCallHandler
          }
          try {
            // The permission prompt is only started; the download is enqueued whether or not it is
            // granted.
            ensureUpdateNotificationPermission()
            result.success(
              TawUpdateDownloads.enqueue(this, url, sha256, sizeBytes, buildNumber),
            )
          } catch (error: Exception) {
            // The exception message goes into the error details, not the message.
            result.error(
              "DOWNLOAD_FAILED",
              "Unable to start the Taw background download",
              error.message,
            )
          }
        }
        "cancelApkDownload" -> result.success(TawUpdateDownloads.cancel(this))
        "installDownloadedUpdate" -> openDownloadedUpdate(result)
        "installApk" -> {
          val path = call.argument<String>("path")
          if (path.isNullOrBlank()) {
            result.error("INVALID_APK", "Missing Taw update APK path", null)
          } else {
            // The given path selects prepareLocalUpdate instead of the verified download.
            openDownloadedUpdate(result, path)
          }
        }
        else -> result.notImplemented()
      }
    }
  }

  private fun ensureUpdateNotificationPermission() {
    // Only API 33 and above need a runtime grant for posting notifications.
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      @Suppress("DEPRECATION")
      requestPermissions(
        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
        UPDATE_NOTIFICATION_PERMISSION_REQUEST,
      )
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Storing the new intent lets onResume read its install extra.
    setIntent(intent)
    pushBridge?.handleIntent(intent)
  }

  override fun onResume() {
    super.onResume()
    TawPushBridge.foreground.set(true)
    scheduleNavigationBarHide()
    // A pending permission retry takes priority over the intent extra. Below API 26 there is no
    // per-app install permission, so the retry goes ahead at once.
    if (
      waitingForUpdateInstallPermission &&
      (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || packageManager.canRequestPackageInstalls())
    ) {
      waitingForUpdateInstallPermission = false
      val preparedUpdate = pendingUpdateInstall
      pendingUpdateInstall = null
      if (preparedUpdate != null) {
        openDownloadedUpdate(selectedUpdate = preparedUpdate)
      }
    } else if (intent.getBooleanExtra("install_downloaded_taw_update", false)) {
      // Removing the extra stops later resumes from opening the update again.
      intent.removeExtra("install_downloaded_taw_update")
      openDownloadedUpdate()
    }
  }

  /**
   * Source priority: a parked selectedUpdate is revalidated first, then with no localPath the
   * verified download is prepared, else the given path. Called with no result from onResume, so
   * replies are optional.
   */
  private fun openDownloadedUpdate(
    result: MethodChannel.Result? = null,
    localPath: String? = null,
    selectedUpdate: TawUpdateDownloads.PreparedUpdate? = null,
  ) {
    if (openingUpdate) {
      result?.success("not_ready")
      return
    }
    openingUpdate = true
    val appContext = applicationContext
    Thread {
      // Any exception while preparing becomes null, which ends as "not_ready".
      val preparedUpdate = runCatching {
        when {
          selectedUpdate != null ->
            TawUpdateDownloads.revalidatePreparedUpdate(appContext, selectedUpdate)
          localPath == null -> TawUpdateDownloads.prepareVerifiedUpdate(appContext)
          else -> TawUpdateDownloads.prepareLocalUpdate(appContext, localPath)
        }
      }.getOrNull()
      runOnUiThread {
        // Reset before the finishing check so a later call is never blocked.
        openingUpdate = false
        if (isFinishing || isDestroyed) {
          result?.success("not_ready")
          return@runOnUiThread
        }
        val status = preparedUpdate?.let {
          // Opening needs the activity, so it happens here; a thrown exception also yields
          // "not_ready".
          runCatching { TawUpdateDownloads.openPreparedUpdate(this, it) }.getOrNull()
        } ?: "not_ready"
        waitingForUpdateInstallPermission = status == "permission_required"
        // Any status other than "permission_required" drops a stale parked update.
        pendingUpdateInstall = if (waitingForUpdateInstallPermission) preparedUpdate else null
        result?.success(status)
      }
    }.start()
  }

  /**
   * Callbacks and the layout listener are removed so nothing runs against this destroyed window.
   */
  override fun onDestroy() {
    pushBridge?.dispose()
    pushBridge = null
    window.decorView.removeCallbacks(hideNavigationBar)
    window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(keyboardLayoutListener)
    roomMusicBridge?.dispose()
    roomMusicBridge = null
    googleIdentityBridge?.dispose()
    googleIdentityBridge = null
    super.onDestroy()
  }
}
