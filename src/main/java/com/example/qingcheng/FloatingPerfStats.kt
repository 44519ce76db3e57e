/*
 * Counts scale, Flutter-resize and layout events and reports them in windows of about one second.
 * Each on* method increments its counter and then calls maybeFlush. The first event only opens a
 * window. A later event at least 1000 ms of uptime after the window opened logs all counters,
 * hands a snapshot map to the optional callback, zeroes the counters and opens a new window. The
 * triggering event was already counted, so it lands in the flushed totals.
 */
package com.example.qingcheng

import android.os.SystemClock
import android.util.Log

class FloatingPerfStats(
    private val tag: String,
    private val onSnapshot: ((Map<String, Any>) -> Unit)? = null,
) {
    var scaleMoveCount = 0
        private set
    var scaleApplyCount = 0
        private set
    var scaleSkipCount = 0
        private set
    var flutterResizeCount = 0
        private set
    var layoutRequestCount = 0
        private set
    var layoutApplyCount = 0
        private set
    var layoutSkipCount = 0
        private set

    /**
     * Zero means no window is open yet, so the next event starts one.
     */
    private var statWindowStartMs = 0L

    fun onScaleMove() {
        scaleMoveCount += 1
        maybeFlush()
    }

    fun onScaleApply() {
        scaleApplyCount += 1
        maybeFlush()
    }

    fun onScaleSkip() {
        scaleSkipCount += 1
        maybeFlush()
    }

    fun onFlutterResize() {
        flutterResizeCount += 1
        maybeFlush()
    }

    fun onLayoutRequest() {
        layoutRequestCount += 1
        maybeFlush()
    }

    fun onLayoutApply() {
        layoutApplyCount += 1
        maybeFlush()
    }

    fun onLayoutSkip() {
        layoutSkipCount += 1
        maybeFlush()
    }

    /**
     * A direct call zeroes the counters but leaves statWindowStartMs alone, so the next automatic
     * flush still times from the old window start.
     */
    fun flushNow(extra: Map<String, Any> = emptyMap()) {
        val snapshot = buildSnapshot(extra)
        Log.d(
            tag,
            "perf1s scale(move=$scaleMoveCount,apply=$scaleApplyCount,skip=$scaleSkipCount) " +
                "flutterResize=$flutterResizeCount layout(req=$layoutRequestCount,apply=$layoutApplyCount,skip=$layoutSkipCount)",
        )
        onSnapshot?.invoke(snapshot)
        reset()
    }

    // Flushes the counters at most once per one-second window.
    private fun maybeFlush() {
        val now = SystemClock.uptimeMillis()
        if (statWindowStartMs == 0L) {
            statWindowStartMs = now
            return
        }
        if (now - statWindowStartMs < 1000L) {
            return
        }
        flushNow()
        // Example: the window opened at 5000 and an event arrives at 6200; 1200 ≥ 1000, so the
        // counters flush and the new window opens at 6200.
        statWindowStartMs = now
    }

    private fun buildSnapshot(extra: Map<String, Any>): Map<String, Any> {
        val snapshot = mutableMapOf<String, Any>(
            "scaleMove" to scaleMoveCount,
            "scaleApply" to scaleApplyCount,
            "scaleSkip" to scaleSkipCount,
            "flutterResize" to flutterResizeCount,
            "layoutReq" to layoutRequestCount,
            "layoutApply" to layoutApplyCount,
            "layoutSkip" to layoutSkipCount,
            "ts" to System.currentTimeMillis(),
        )
        // Entries in extra overwrite same-named counters or "ts", because they are put after the
        // defaults.
        snapshot.putAll(extra)
        return snapshot
    }

    private fun reset() {
        scaleMoveCount = 0
        scaleApplyCount = 0
        scaleSkipCount = 0
        flutterResizeCount = 0
        layoutRequestCount = 0
        layoutApplyCount = 0
        layoutSkipCount = 0
    }
}
