/*
 * Adds three plugins to the engine and publishes the engine through FloatingWindowServiceV8's
 * static field. It also installs the handler for "com.app/floating_window". "start" and "status"
 * are answered whether or not the service exists. Every other method needs
 * FloatingWindowServiceV8.instance and forwards its arguments to it. Most replies are sent after
 * the service call returns; shutdownForRestore instead replies from its callback.
 */
package com.example.qingcheng

import android.content.Intent
import android.graphics.Color
import com.dream.yx_ads.YxAdsPlugin
import dev.isar.isar_plus_flutter_libs.IsarPlusFlutterLibsPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.videoplayer.VideoPlayerPlugin

/**
 * The app's start: registers the plugins, hands the engine to the floating window service and
 * answers the Dart side's floating window calls.
 */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(IsarPlusFlutterLibsPlugin())
        flutterEngine.plugins.add(YxAdsPlugin())
        flutterEngine.plugins.add(VideoPlayerPlugin())
        // Set before the channel below exists, so no "start" request can arrive before the engine
        // is in place.
        FloatingWindowServiceV8.flutterEngine = flutterEngine
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.app/floating_window")
            .setMethodCallHandler(::onFloatingWindowCall)
    }

    private fun onFloatingWindowCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "start" -> {
                // A missing or null size reaches the service as 0, through intArg.
                val intent = Intent(this, FloatingWindowServiceV8::class.java)
                    .putExtra("windowWidth", intArg(call, "windowWidth"))
                    .putExtra("windowHeight", intArg(call, "windowHeight"))
                // startService only queues the start, so this reply does not mean the service is
                // running. "status" reports that separately.
                startService(intent)
                result.success(null)
                return
            }
            "status" -> {
                result.success(
                    mapOf(
                        "isRunning" to FloatingWindowServiceV8.isRunning,
                        "isWindowAttached" to FloatingWindowServiceV8.isWindowAttached,
                        "isWindowReady" to FloatingWindowServiceV8.isWindowReady,
                    )
                )
                return
            }
        }
        // While this is null, every remaining method fails with NO_FLOATING_WINDOW, including
        // unknown ones, which would otherwise get notImplemented.
        val service = FloatingWindowServiceV8.instance
        if (service == null) {
            result.error("NO_FLOATING_WINDOW", "The floating window service is not running", null)
            return
        }
        when (call.method) {
            "shutdownForRestore" -> {
                // The reply is deferred to the service's callback. The return skips the shared
                // success at the end, so the result is answered once.
                service.shutdownForRestore { result.success(null) }
                return
            }
            "updateState" -> service.updateState(call.arguments() ?: emptyMap())
            "updateWindowSize" -> service.updateWindowSize(intArg(call, "width"), intArg(call, "height"))
            "updateWindowRect" -> service.updateWindowRect(
                intArg(call, "x"),
                intArg(call, "y"),
                intArg(call, "width"),
                intArg(call, "height"),
            )
            "moveWindowBy" -> service.moveWindowBy(intArg(call, "dx"), intArg(call, "dy"))
            "updateWindowCornerRadiusDp" ->
                service.updateWindowCornerRadiusDp(call.argument<Number>("radiusDp")?.toFloat() ?: 0f)
            "resumeFlutterForFloatingWindow" ->
                service.resumeFlutterForFloatingWindow(call.argument<String>("reason") ?: "dart")
            "addDanmaku" -> service.addDanmaku(
                call.argument<String>("text") ?: "",
                call.argument<Number>("color")?.toInt() ?: Color.WHITE,
            )
            "addDanmakuBatch" -> service.addDanmakuBatch(call.argument("items") ?: emptyList())
            "clearDanmaku" -> service.clearDanmaku()
            "pauseDanmaku" -> service.pauseDanmaku()
            "resumeDanmaku" -> service.resumeDanmaku()
            "updateDanmakuOption" -> service.updateDanmakuOption(call.arguments() ?: emptyMap())
            "setDanmakuVisible" -> service.setDanmakuVisible(call.argument<Boolean>("visible") ?: true)
            else -> {
                // Returns so that the shared success below is not sent as a second reply.
                result.notImplemented()
                return
            }
        }
        // The single reply for every forwarding branch, sent after the service method has
        // returned.
        result.success(null)
    }

    /**
     * Takes any Number, so a Dart int or double both work; 12.7 becomes 12. A missing or null
     * argument gives 0.
     */
    private fun intArg(call: MethodCall, key: String): Int = call.argument<Number>(key)?.toInt() ?: 0
}
