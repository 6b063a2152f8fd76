/*
 * Stand-in for the Flutter engine (not served by any registry): it runs no Dart code and only
 * carries the messenger of the platform channels (see io.flutter.plugin.common).
 */
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
