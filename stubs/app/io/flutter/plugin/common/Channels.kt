/*
 * Stand-in for the Flutter engine's platform channels (io.flutter.plugin.common), which no
 * registry serves. There is no Dart VM: the Dart side is whoever sets BinaryMessenger.dart (the
 * start command or a test). It calls the app's methods through BinaryMessenger.call, receives
 * invokeMethod calls and stream events, and listens to every EventChannel the app registers.
 * Values pass as they are, without Flutter's codec.
 */
package io.flutter.plugin.common

import java.util.concurrent.ConcurrentHashMap

class BinaryMessenger {
    /** The Dart side: gets (channel, method, arguments) for invokeMethod and (channel, "event", value) for events. */
    @Volatile var dart: (String, String, Any?) -> Unit = { _, _, _ -> }
    internal val methodHandlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = ConcurrentHashMap<String, EventChannel.StreamHandler>()

    /** Dart calling [method] on [channel]. As in Flutter, an exception out of the handler is answered as an error. */
    fun call(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = methodHandlers[channel] ?: return result.notImplemented()
        try {
            handler.onMethodCall(MethodCall(method, arguments), result)
        } catch (error: RuntimeException) {
            result.error("error", error.message, null)
        }
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    /** A new handler replaces the channel's old one; null removes it. */
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.methodHandlers.remove(name) else messenger.methodHandlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) = messenger.dart(name, method, arguments)
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
    }

    /** The Dart side listens at once; a removed or replaced handler's sink reaches Dart no more. */
    fun setStreamHandler(handler: StreamHandler?) {
        if (handler == null) {
            messenger.streamHandlers.remove(name)
            return
        }
        messenger.streamHandlers[name] = handler
        handler.onListen(null, object : EventSink {
            override fun success(event: Any?) {
                if (messenger.streamHandlers[name] === handler) messenger.dart(name, "event", event)
            }
        })
    }
}
