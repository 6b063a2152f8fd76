/*
 * Stand-in for Flutter's FlutterActivity (not served by any registry): an Activity that, as
 * Flutter's does, switches from the launch theme to the manifest's NormalTheme, creates its
 * FlutterEngine in onCreate and hands it to configureFlutterEngine. It shows no Flutter UI.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        val metaData = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA).metaData
        metaData?.getInt("io.flutter.embedding.android.NormalTheme")?.takeIf { it != 0 }?.let(::setTheme)
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also(::configureFlutterEngine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
