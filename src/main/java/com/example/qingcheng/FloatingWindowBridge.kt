/*
 * Sends a floating-window action to the Dart side as an "onFloatingAction" method call on the
 * given channel.
 */
package com.example.qingcheng

import io.flutter.plugin.common.MethodChannel

class FloatingWindowBridge(
    private val channel: MethodChannel,
) {
    fun onAction(action: String, data: Map<String, Any>?) {
        val payload = mutableMapOf<String, Any>("action" to action)
        if (data != null) {
            // A data entry keyed "action" overwrites the action name.
            payload.putAll(data)
        }
        channel.invokeMethod("onFloatingAction", payload)
    }
}
