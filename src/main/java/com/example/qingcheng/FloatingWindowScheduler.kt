/*
 * Throttles window rect updates. submit applies at once when forced, or when the interval has
 * passed and nothing is queued. Otherwise it stores the rect and posts a single delayed runnable
 * on the handler that applies the newest stored rect. Every submit counts a layout request. Each
 * deferred or replaced request counts a skip, and each apply counts an apply.
 */
package com.example.qingcheng

import android.os.Handler
import android.os.SystemClock

class FloatingWindowScheduler(
    private val handler: Handler,
    private val intervalMs: Long,
    private val perfStats: FloatingPerfStats,
    private val onApply: (FloatingWindowRect) -> Unit,
) {
    private var pendingRect: FloatingWindowRect? = null
    private var pendingRunnable: Runnable? = null
    private var lastApplyMs = 0L

    // Applies at most once per interval; later requests replace the pending rect.
    fun submit(rect: FloatingWindowRect, force: Boolean = false) {
        perfStats.onLayoutRequest()
        if (force) {
            cancelPending()
            applyNow(rect)
            return
        }

        val now = SystemClock.uptimeMillis()
        val sinceLastApply = now - lastApplyMs
        if (sinceLastApply >= intervalMs && pendingRunnable == null) {
            applyNow(rect)
            return
        }

        pendingRect = rect
        // A runnable is already queued; it will pick up this newer rect when it runs.
        if (pendingRunnable != null) {
            perfStats.onLayoutSkip()
            return
        }

        // Example: intervalMs is 16 and the last apply was 12 ms ago; 16 − 12 = 4, raised to the 6
        // ms floor.
        val delay = (intervalMs - sinceLastApply).coerceAtLeast(6L)
        val runnable = Runnable {
            // Cleared before applying, so a submit made from inside onApply schedules a fresh
            // runnable.
            pendingRunnable = null
            val rectToApply = pendingRect
            pendingRect = null
            if (rectToApply != null) {
                applyNow(rectToApply)
            }
        }
        pendingRunnable = runnable
        handler.postDelayed(runnable, delay)
        perfStats.onLayoutSkip()
    }

    fun cancelPending() {
        pendingRunnable?.let { handler.removeCallbacks(it) }
        pendingRunnable = null
        pendingRect = null
    }

    private fun applyNow(rect: FloatingWindowRect) {
        lastApplyMs = SystemClock.uptimeMillis()
        onApply(rect)
        perfStats.onLayoutApply()
    }
}
