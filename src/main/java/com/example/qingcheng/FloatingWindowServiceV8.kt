/*
 * Shows a Flutter UI in a system overlay window that the user can drag and resize, with a native
 * danmaku layer drawn over it, for as long as this service runs. onStartCommand posts
 * createFloatingWindow, which builds a black container with rounded corners and puts two views in
 * it: a FlutterView attached to the shared companion engine, and a NativeDanmakuView. It adds the
 * container through WindowManager and tells Dart on the first draw. Dart controls the window
 * through the public methods, and most of them post their work to the main-thread handler.
 * submitLayoutRect merges size and move requests into at most one WindowManager update per frame
 * interval, while finger gestures in TouchInterceptLayout apply their rect at once. Each applied
 * rect is saved to shared preferences and becomes the starting rect of the next window, and events
 * go back to Dart over a method channel.
 */
package com.example.qingcheng

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Outline
import android.graphics.PixelFormat
import android.graphics.RectF
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.view.Display
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewOutlineProvider
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout

import io.flutter.embedding.android.FlutterTextureView
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class FloatingWindowServiceV8 : Service() {
    /**
     * State shared with the rest of the app. flutterEngine must be set before the service starts,
     * or createFloatingWindow stops the service at once. Outside code can read isRunning,
     * isWindowAttached and isWindowReady, but only the service writes them. instance refers to the
     * live service from onCreate until onDestroy or shutdownForRestore clears it.
     */
    companion object {
        private const val TAG = "FloatingWindowServiceV8"
        var flutterEngine: FlutterEngine? = null
        var isRunning: Boolean = false
            private set
        var isWindowAttached: Boolean = false
            private set
        var isWindowReady: Boolean = false
            private set
        var bridge: FloatingWindowBridge? = null
        var instance: FloatingWindowServiceV8? = null
            private set
    }
    private var windowManager: WindowManager? = null
    private var layoutParams: WindowManager.LayoutParams? = null
    private var flutterView: FlutterView? = null
    private var danmakuView: NativeDanmakuView? = null
    private var rootContainer: TouchInterceptLayout? = null
    /**
     * Read once in onCreate from the display metrics; every clamp in this class bounds the window
     * by these two values.
     */
    private var screenWidth: Int = 0
    private var screenHeight: Int = 0
    /**
     * Set in onCreate to 120 x 68 dp; no size request, gesture or saved rect can make the window
     * smaller than this.
     */
    private var minWindowWidthPx: Int = 0
    private var minWindowHeightPx: Int = 0
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Ready-signal state. The listener fires Dart's onFloatingWindowReady on the first draw after
     * attach. readyNotified makes sure it fires only once per created window.
     */
    private var readyDrawListener: ViewTreeObserver.OnDrawListener? = null
    private var readyNotified = false
    /**
     * Throttle state for submitLayoutRect. onCreate replaces this 16 ms default with a value
     * derived from the refresh rate.
     */
    private var layoutUpdateIntervalMs: Long = 16L
    /**
     * These defaults never take effect, because onCreate sets both thresholds to 1. As a result,
     * any nonzero change to position or size counts as a real change.
     */
    private var minMoveDeltaPx: Int = 2
    private var minResizeDeltaPx: Int = 3
    /**
     * lastLayoutApplyAt is the uptime of the last WindowManager update. pendingLayoutRect holds
     * the latest rect that has not been applied yet. layoutApplyScheduled is true while
     * layoutApplyRunnable is queued on the handler.
     */
    private var lastLayoutApplyAt = 0L
    private var pendingLayoutRect: FloatingRectV8? = null
    private var pendingLayoutNotifySize = false
    private var layoutApplyScheduled = false
    private val layoutApplyRunnable = Runnable { flushPendingLayout() }
    /**
     * UI flags that Dart sends through updateState. Touch routing, the danmaku mask and the
     * interactive-frame resume all read them.
     */
    private var uiControlsVisible = false
    private var uiPanelOpen = false
    private var uiLocked = false
    private var uiPausedMode = false
    private var uiPriorityMode = false
    private var settingsOpen = false
    private var uiLongPressBoost = false
    /**
     * Always the inverse of uiLongPressBoost, so single-finger window drags stop while the
     * long-press boost is active.
     */
    private var singleFingerDragEnabled = true
    private var danmakuVisibleByUser = true
    /**
     * Starts as null, so the first non-forced applyDanmakuVisibility call always pushes the state
     * to the view.
     */
    private var lastDanmakuVisible: Boolean? = null
    /**
     * Zero means no explicit radius has been set, and resolveWindowCornerRadiusPx then uses the
     * size-based fallback.
     */
    private var windowCornerRadiusPx = 0f
    private var screenStateReceiver: BroadcastReceiver? = null
    private var screenWakeLock: PowerManager.WakeLock? = null
    private lateinit var perfStats: FloatingPerfStats
    private lateinit var foregroundNotifier: FloatingWindowForegroundNotifier
    /**
     * Lazy so the lookup happens only when first needed. The store holds the four window_* keys
     * that persistRect writes and loadPersistedRect reads.
     */
    private val prefs by lazy {
        getSharedPreferences("floating_window_v8_store", MODE_PRIVATE)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Clears the static flags and sets instance, so callers see a running service with no
        // window until createFloatingWindow attaches one.
        isRunning = true
        isWindowAttached = false
        isWindowReady = false
        readyNotified = false
        instance = this

        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = resources.displayMetrics
        screenWidth = metrics.widthPixels
        screenHeight = metrics.heightPixels
        minWindowWidthPx = dpToPx(120)
        minWindowHeightPx = dpToPx(68)
        val refreshRate = resolveDisplayRefreshRate()
        // The frame interval comes from the refresh rate, which is already kept within 60..144 Hz.
        // Examples: 60 Hz gives 16.6 ms, truncated to 16 and capped at 12. 120 Hz gives 8 ms. 144
        // Hz gives 6.9 ms, which becomes 6. The interval therefore always falls within 6..12 ms.
        layoutUpdateIntervalMs = (1000f / refreshRate).toLong().coerceIn(6L, 12L)
        minMoveDeltaPx = 1
        minResizeDeltaPx = 1
        perfStats = FloatingPerfStats("FloatingWindowServiceV8")
        foregroundNotifier = FloatingWindowForegroundNotifier(this)
        // Registered once per service lifetime, not per window, so screen-off reports still reach
        // Dart between window rebuilds.
        registerScreenStateReceiver()

        logD("onCreate screen=${screenWidth}x$screenHeight refreshRate=${refreshRate}Hz frameMs=$layoutUpdateIntervalMs")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val requestWidth = intent?.getIntExtra("windowWidth", 0) ?: 0
        val requestHeight = intent?.getIntExtra("windowHeight", 0) ?: 0
        // Posting defers window creation until onStartCommand has returned. Every start command
        // recreates the window with the sizes requested in that intent.
        handler.post {
            createFloatingWindow(requestWidth, requestHeight)
        }
        // The system will not restart the service by itself after the process is killed; the
        // window comes back only when the app starts the service again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        logD("onDestroy")
        // Queued posts such as layout flushes, resumes and Dart callbacks are dropped first, so
        // none of them runs against the window being torn down.
        handler.removeCallbacksAndMessages(null)
        removeFloatingWindow()
        unregisterScreenStateReceiver()
        isRunning = false
        isWindowAttached = false
        isWindowReady = false
        readyNotified = false
        instance = null
        super.onDestroy()
    }

    /**
     * Tears down the window from the main thread and then stops the service. onDone runs after the
     * window has been removed and the static flags cleared, so it can safely start a fresh window.
     * It runs even though onDestroy has not yet happened.
     */
    fun shutdownForRestore(onDone: (() -> Unit)? = null) {
        handler.post {
            removeFloatingWindow()
            isRunning = false
            isWindowAttached = false
            isWindowReady = false
            readyNotified = false
            instance = null
            // stopSelf leads to onDestroy, which repeats the cleanup on fields that are already
            // null.
            stopSelf()
            onDone?.invoke()
        }
    }

    private fun createFloatingWindow(requestWidth: Int, requestHeight: Int) {
        val engine = flutterEngine
        if (engine == null) {
            logE("createFloatingWindow failed: flutterEngine is null")
            stopSelf()
            return
        }

        // Any existing window is removed first, so a repeated start command replaces the window
        // instead of stacking a second overlay. Removal also saves that window's rect, and
        // loadPersistedRect reads it back on the next line.
        removeFloatingWindow()

        val savedRect = loadPersistedRect()
        // Size priority: saved rect first, then the size in the intent, then a default of 54% of
        // the screen width at 16:9. Example on a 1080 x 2400 screen with nothing saved: 1080 *
        // 0.54 = 583 wide, and 583 * 9 / 16 = 327 tall.
        val rawWidth = savedRect?.width ?: if (requestWidth > 0) requestWidth else (screenWidth * 0.54f).toInt()
        val width = rawWidth.coerceIn(minWindowWidthPx, screenWidth)
        val rawHeight = savedRect?.height ?: if (requestHeight > 0) requestHeight else (width * 9f / 16f).toInt()
        val height = rawHeight.coerceIn(minWindowHeightPx, screenHeight)
        val rightInset = dpToPx(8)
        // By default the window sits near the top-right corner, 8 dp from the right edge and 10 dp
        // below the status bar. Example at density 3: x = 1080 - 583 - 24 = 473.
        val defaultX = (screenWidth - width - rightInset).coerceAtLeast(0)
        val defaultY = (getStatusBarHeightPx() + dpToPx(10)).coerceAtLeast(0)
        // Saved positions pass through loadPersistedRect's clamp. They are clamped again here
        // against the final size, so the whole window stays on screen.
        val initialX = (savedRect?.x ?: defaultX).coerceIn(0, (screenWidth - width).coerceAtLeast(0))
        val initialY = (savedRect?.y ?: defaultY).coerceIn(0, (screenHeight - height).coerceAtLeast(0))

        // From API 26, TYPE_APPLICATION_OVERLAY is the window type that apps may use to draw over
        // other apps.
        val layoutType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            @Suppress("DEPRECATION")
            WindowManager.LayoutParams.TYPE_PHONE
        }
        // With NOT_FOCUSABLE, keys and the IME stay with the app underneath. With NOT_TOUCH_MODAL,
        // touches outside the window go to whatever is behind it. LAYOUT_IN_SCREEN measures x and
        // y against the full screen.
        val flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED

        layoutParams = WindowManager.LayoutParams(
            width,
            height,
            layoutType,
            flags,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            x = initialX
            y = initialY
        }

        // The container clips itself to its outline. The outline provider recomputes the rounded
        // rect from the view's current size each time updateWindowOutline invalidates it, so
        // resizes keep the corners.
        val container = TouchInterceptLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.BLACK)
            clipToOutline = true
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    val radius = resolveWindowCornerRadiusPx(view.width, view.height)
                    outline.setRoundRect(0, 0, view.width, view.height, radius)
                }
            }
            keepScreenOn = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            }
        }
        rootContainer = container

        // A TextureView draws as part of the view hierarchy, so the container's rounded clip and
        // the danmaku view stacked above both compose with the Flutter output.
        val flutterTextureView = FlutterTextureView(this).apply {
            isOpaque = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            }
        }
        val createdFlutterView = FlutterView(this, flutterTextureView).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            }
        }
        flutterView = createdFlutterView
        container.addView(createdFlutterView)

        // The danmaku layer is optional. If it fails to build, the window still opens, and every
        // danmaku call becomes a no-op through the null-safe danmakuView.
        try {
            val createdDanmakuView = NativeDanmakuView(this).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                isClickable = false
                isFocusable = false
                isFocusableInTouchMode = false
            }
            danmakuView = createdDanmakuView
            container.addView(createdDanmakuView)
            // Forced because the view is new and has not received the current visibility, even if
            // lastDanmakuVisible already matches.
            applyDanmakuVisibility(force = true)
        } catch (e: Exception) {
            danmakuView = null
            logE("create NativeDanmakuView failed: ${e.message}", e)
        }

        // Order matters. The container is added to WindowManager before the engine is attached and
        // the draw hook is installed, so the first draw happens in an attached window. Any
        // exception in the block removes the partial window and stops the service.
        try {
            windowManager?.addView(rootContainer, layoutParams)
            isWindowAttached = true
            isWindowReady = false
            readyNotified = false
            createdFlutterView.attachToFlutterEngine(engine)
            scheduleReadySignal()
            resumeFlutterForFloatingWindow("createFloatingWindow")
            acquireScreenWakeLock()
            foregroundNotifier.start()
            // Saved right away, so the next start reuses this rect even if the window is never
            // moved or resized.
            currentRect()?.let { persistRect(it) }
            // Posted so that the outline is recomputed after the first layout, when the view has a
            // real width and height instead of zero.
            container.post { updateWindowOutline() }
            logD(
                "createFloatingWindow success w=${layoutParams?.width} h=${layoutParams?.height} " +
                    "x=${layoutParams?.x} y=${layoutParams?.y}"
            )
        } catch (e: Exception) {
            logE("createFloatingWindow failed: ${e.message}", e)
            removeFloatingWindow()
            stopSelf()
        }
    }

    /**
     * Installs a one-shot draw hook on the FlutterView. If its tree observer is no longer alive,
     * readiness is reported at once instead of waiting for a draw that cannot come.
     */
    private fun scheduleReadySignal() {
        clearReadySignalHooks()
        val view = flutterView ?: return
        val listener = ViewTreeObserver.OnDrawListener {
            if (isWindowAttached && !readyNotified) {
                notifyFloatingWindowReady()
            }
        }
        readyDrawListener = listener
        val observer = view.viewTreeObserver
        if (observer.isAlive) {
            observer.addOnDrawListener(listener)
        } else {
            notifyFloatingWindowReady()
        }
    }

    /**
     * Reports readiness only while a window is attached and only once per window. It sends Dart
     * the window's pixel size, its position and the screen size as doubles.
     */
    private fun notifyFloatingWindowReady() {
        if (!isWindowAttached || readyNotified) {
            return
        }
        val params = layoutParams ?: return
        clearReadySignalHooks()
        readyNotified = true
        isWindowReady = true
        invokeCallback(
            "onFloatingWindowReady",
            mapOf(
                "width" to params.width.toDouble(),
                "height" to params.height.toDouble(),
                "x" to params.x.toDouble(),
                "y" to params.y.toDouble(),
                "screenWidth" to screenWidth.toDouble(),
                "screenHeight" to screenHeight.toDouble()
            )
        )
    }

    /**
     * Android refuses to remove a draw listener while draw listeners are being dispatched. When
     * this runs from the listener itself, that exception is swallowed. The listener stays
     * registered, but readyNotified keeps it from firing again.
     */
    private fun clearReadySignalHooks() {
        val listener = readyDrawListener
        val view = flutterView
        if (listener != null && view != null) {
            val observer = view.viewTreeObserver
            if (observer.isAlive) {
                try {
                    observer.removeOnDrawListener(listener)
                } catch (_: Exception) {
                }
            }
        }
        readyDrawListener = null
    }

    /**
     * Teardown order: save the rect and reset the flags first, cancel pending throttled layouts,
     * pause the engine, detach Flutter, stop the danmaku view, then remove the container. Each
     * risky step has its own try so that one failure does not skip the rest. layoutParams is kept,
     * so currentRect still returns the last rect afterward.
     */
    private fun removeFloatingWindow() {
        clearReadySignalHooks()
        currentRect()?.let(::persistRect)
        isWindowAttached = false
        isWindowReady = false
        readyNotified = false
        // A queued flush would otherwise apply a rect to the removed window later, or carry over
        // into the next window.
        handler.removeCallbacks(layoutApplyRunnable)
        pendingLayoutRect = null
        pendingLayoutNotifySize = false
        layoutApplyScheduled = false
        lastLayoutApplyAt = 0L
        windowCornerRadiusPx = 0f
        try {
            // The engine is told the app is paused before the view detaches, so Dart stops
            // producing frames for a surface that is going away.
            flutterEngine?.lifecycleChannel?.appIsPaused()
        } catch (_: Exception) {
        }
        try {
            flutterView?.detachFromFlutterEngine()
        } catch (_: Exception) {
        }
        try {
            danmakuView?.stop()
            danmakuView?.clear()
        } catch (_: Exception) {
        }
        danmakuView = null
        try {
            // removeViewImmediate takes the view down synchronously, so a window created right
            // after this cannot overlap it.
            rootContainer?.let { windowManager?.removeViewImmediate(it) }
        } catch (_: Exception) {
        }
        flutterView = null
        rootContainer = null
        // Relies on onCreate having set foregroundNotifier; this method must not run before
        // onCreate.
        foregroundNotifier.stop()
        releaseScreenWakeLock()
    }

    /**
     * Merges a partial state map from Dart. A key that is missing or not a Boolean keeps its old
     * value. The call runs on the caller's thread and does not post to the handler.
     */
    fun updateState(data: Map<String, Any?>) {
        uiControlsVisible = data["controlsVisible"] as? Boolean ?: uiControlsVisible
        uiPanelOpen = data["panelOpen"] as? Boolean ?: uiPanelOpen
        uiLocked = data["locked"] as? Boolean ?: uiLocked
        uiPausedMode = data["pausedMode"] as? Boolean ?: uiPausedMode
        uiPriorityMode = data["uiPriorityMode"] as? Boolean ?: uiPriorityMode
        settingsOpen = data["settingsOpen"] as? Boolean ?: settingsOpen
        uiLongPressBoost = data["longPressBoost"] as? Boolean ?: uiLongPressBoost
        singleFingerDragEnabled = !uiLongPressBoost
        applyDanmakuVisibility()
        // When Dart shows paused, panel, settings or locked UI, the engine is resumed and a frame
        // requested, so the change is drawn even if Flutter had idled.
        val needInteractiveFrame = uiPausedMode || uiPanelOpen || settingsOpen || uiLocked
        if (needInteractiveFrame) {
            ensureFlutterInteractiveFrame()
        }
    }

    /**
     * Posted and guarded by isWindowAttached, so a resume that is queued during teardown does
     * nothing. It marks the engine resumed, then asks the view for a layout pass and an
     * animation-timed redraw.
     */
    fun resumeFlutterForFloatingWindow(reason: String) {
        handler.post {
            if (!isWindowAttached) {
                return@post
            }
            try {
                flutterEngine?.lifecycleChannel?.appIsResumed()
            } catch (_: Exception) {
            }
            flutterView?.let { view ->
                try {
                    view.requestLayout()
                } catch (_: Exception) {
                }
                try {
                    view.postInvalidateOnAnimation()
                } catch (_: Exception) {
                }
                logD("resumeFlutterForFloatingWindow reason=$reason")
            }
        }
    }

    private fun ensureFlutterInteractiveFrame() {
        resumeFlutterForFloatingWindow("interactiveFrame")
    }

    /**
     * Converts dp to px with the current density; negative input counts as 0, which switches back
     * to the fallback radius.
     */
    fun updateWindowCornerRadiusDp(radiusDp: Float) {
        handler.post {
            val density = resources.displayMetrics.density
            windowCornerRadiusPx = (radiusDp.coerceAtLeast(0f) * density).coerceAtLeast(0f)
            updateWindowOutline()
        }
    }

    /**
     * Example: an explicit 40 px radius on a 300 x 60 window is capped at 60 / 2 = 30 px, so the
     * corners never overlap.
     */
    private fun resolveWindowCornerRadiusPx(width: Int, height: Int): Float {
        if (width <= 0 || height <= 0) {
            return 0f
        }
        val maxRadius = min(width, height) / 2f
        val explicitRadius = windowCornerRadiusPx
        val targetRadius = if (explicitRadius > 0f) {
            explicitRadius
        } else {
            computeFallbackWindowCornerRadiusPx(width, height)
        }
        return targetRadius.coerceIn(0f, maxRadius)
    }

    /**
     * About 4% of the short side in dp, kept within 6..12 dp. Example: 338 px tall at density 3 is
     * 112.7 dp, and 4% of that is 4.5 dp. That rises to 6 dp, giving 18 px.
     */
    private fun computeFallbackWindowCornerRadiusPx(width: Int, height: Int): Float {
        if (width <= 0 || height <= 0) {
            return 0f
        }
        val density = resources.displayMetrics.density.coerceAtLeast(1f)
        val rateRadiusDp = (min(width, height) / density) * 0.04f
        val clampedRadiusDp = rateRadiusDp.coerceIn(6f, 12f)
        return clampedRadiusDp * density
    }

    private fun updateWindowOutline() {
        rootContainer?.invalidateOutline()
    }

    /**
     * Changes only the size and keeps x and y, which clampRect may still shift to keep the window
     * on screen. The base is the pending rect if there is one, so a resize does not undo a queued
     * move.
     */
    fun updateWindowSize(width: Int, height: Int) {
        handler.post {
            perfStats.onFlutterResize()
            val current = currentOrPendingRect() ?: return@post
            val clamped = clampRect(
                current.copy(
                    width = width.coerceIn(minWindowWidthPx, screenWidth),
                    height = height.coerceIn(minWindowHeightPx, screenHeight)
                )
            )
            // If neither side changed by at least the threshold (1 px after onCreate), the request
            // is dropped and no size callback is sent back to Dart.
            if (abs(clamped.width - current.width) < minResizeDeltaPx &&
                abs(clamped.height - current.height) < minResizeDeltaPx
            ) {
                return@post
            }
            submitLayoutRect(clamped, notifySizeChange = true)
        }
    }

    /**
     * x and y are clamped only through clampRect, after width and height have been bounded. Dart
     * is told about a size change only when the size really moved.
     */
    fun updateWindowRect(x: Int, y: Int, width: Int, height: Int) {
        handler.post {
            val current = currentOrPendingRect() ?: return@post
            val targetRect = FloatingRectV8(
                x = x,
                y = y,
                width = width.coerceIn(minWindowWidthPx, screenWidth),
                height = height.coerceIn(minWindowHeightPx, screenHeight)
            )

            val clamped = clampRect(targetRect)

            val moved = abs(clamped.x - current.x) >= minMoveDeltaPx ||
                abs(clamped.y - current.y) >= minMoveDeltaPx
            val resized = abs(clamped.width - current.width) >= minResizeDeltaPx ||
                abs(clamped.height - current.height) >= minResizeDeltaPx
            if (!moved && !resized) {
                return@post
            }

            submitLayoutRect(clamped, notifySizeChange = resized)
        }
    }

    /**
     * Moves by a pixel delta from the queued or current rect. A zero delta returns before anything
     * is posted.
     */
    fun moveWindowBy(dxPx: Int, dyPx: Int) {
        if (dxPx == 0 && dyPx == 0) {
            return
        }

        handler.post {
            val current = currentOrPendingRect() ?: return@post
            val clamped = clampRect(
                current.copy(
                    x = current.x + dxPx,
                    y = current.y + dyPx
                )
            )
            if (abs(clamped.x - current.x) < minMoveDeltaPx &&
                abs(clamped.y - current.y) < minMoveDeltaPx
            ) {
                return@post
            }
            submitLayoutRect(clamped)
        }
    }

    /**
     * Throttles WindowManager updates. While a flush is scheduled, newer rects replace the pending
     * one and count as skips. Otherwise the flush is delayed to finish the interval since the last
     * apply. Example: interval 8 ms and last apply 5 ms ago gives a 3 ms delay. An old or zero
     * lastLayoutApplyAt gives 0.
     */
    private fun submitLayoutRect(rect: FloatingRectV8, notifySizeChange: Boolean = false) {
        perfStats.onLayoutRequest()
        pendingLayoutRect = rect
        // OR-ed, so if any merged request changed the size, the flush still reports the final size
        // even when a later move-only request replaced the rect.
        pendingLayoutNotifySize = pendingLayoutNotifySize || notifySizeChange
        if (layoutApplyScheduled) {
            perfStats.onLayoutSkip()
            return
        }
        val now = SystemClock.uptimeMillis()
        val delayMs = (layoutUpdateIntervalMs - (now - lastLayoutApplyAt)).coerceAtLeast(0L)
        layoutApplyScheduled = true
        if (delayMs == 0L) {
            handler.post(layoutApplyRunnable)
            return
        }
        handler.postDelayed(layoutApplyRunnable, delayMs)
    }

    /**
     * Used by gestures. It cancels the throttle and drops any queued rect, so a Dart request that
     * is still pending cannot fight the finger. Then it applies the rect right away.
     */
    private fun applyLayoutRectImmediately(rect: FloatingRectV8, notifySizeChange: Boolean = false) {
        handler.removeCallbacks(layoutApplyRunnable)
        pendingLayoutRect = null
        pendingLayoutNotifySize = false
        layoutApplyScheduled = false
        applyLayoutRect(rect, notifySizeChange)
    }

    /**
     * Takes the pending rect and its notify flag, then clears them before applying, so the apply
     * starts from an empty queue.
     */
    private fun flushPendingLayout() {
        layoutApplyScheduled = false
        val rect = pendingLayoutRect ?: return
        val notifySizeChange = pendingLayoutNotifySize
        pendingLayoutRect = null
        pendingLayoutNotifySize = false
        applyLayoutRect(rect, notifySizeChange)

        // If something queued a rect while the apply ran, it goes back through submitLayoutRect so
        // it is still throttled.
        val leftover = pendingLayoutRect ?: return
        submitLayoutRect(leftover, pendingLayoutNotifySize)
    }

    /**
     * Writes the rect into the shared layoutParams, which currentRect reads back. It then
     * refreshes the outline and the danmaku mask for the new size, saves the rect, and reports to
     * Dart only if asked.
     */
    private fun applyLayoutRect(rect: FloatingRectV8, notifySizeChange: Boolean) {
        val params = layoutParams ?: return
        params.width = rect.width
        params.height = rect.height
        params.x = rect.x
        params.y = rect.y
        try {
            // An exception from WindowManager, for example when the container is not attached, is
            // ignored. The steps below still run, including saving the rect.
            windowManager?.updateViewLayout(rootContainer, params)
        } catch (_: Exception) {
        }
        updateWindowOutline()
        perfStats.onLayoutApply()
        // Taken after the update, so the next throttled apply waits a full interval from this
        // point.
        lastLayoutApplyAt = SystemClock.uptimeMillis()
        updateDanmakuPanelMask()
        persistRect(rect)
        if (notifySizeChange) {
            notifyWindowSizeChanged(rect.width, rect.height)
        }
    }

    /**
     * Posted so that danmaku are added on the main thread. The call does nothing when the danmaku
     * view failed to build or the window is gone.
     */
    fun addDanmaku(text: String, color: Int = Color.WHITE) {
        handler.post {
            danmakuView?.addDanmaku(text, color)
        }
    }

    /**
     * Entries whose text is missing, not a string or blank are dropped. Color defaults to white
     * and time to 0. Any number type from the channel is accepted and narrowed to Int or Long.
     */
    fun addDanmakuBatch(items: List<Map<String, Any?>>) {
        handler.post {
            val parsed = items.mapNotNull { item ->
                val text = item["text"] as? String
                if (text.isNullOrBlank()) {
                    null
                } else {
                    val color = (item["color"] as? Number)?.toInt() ?: Color.WHITE
                    val time = (item["time"] as? Number)?.toLong() ?: 0L
                    NativeDanmakuView.DanmakuData(text, color, time)
                }
            }
            if (parsed.isNotEmpty()) {
                danmakuView?.addDanmakuBatch(parsed)
            }
        }
    }

    fun clearDanmaku() {
        handler.post { danmakuView?.clear() }
    }

    fun pauseDanmaku() {
        handler.post { danmakuView?.pause() }
    }

    fun resumeDanmaku() {
        handler.post { danmakuView?.resume() }
    }

    /**
     * Each option that is missing or has the wrong type is passed as null; the call hands it on
     * unconverted.
     */
    fun updateDanmakuOption(options: Map<String, Any?>) {
        handler.post {
            danmakuView?.updateOption(
                fontSize = (options["fontSize"] as? Number)?.toFloat(),
                duration = (options["duration"] as? Number)?.toFloat(),
                opacity = (options["opacity"] as? Number)?.toFloat(),
                area = (options["area"] as? Number)?.toFloat(),
                speed = (options["speed"] as? Number)?.toFloat(),
                lineHeight = (options["lineHeight"] as? Number)?.toFloat(),
                strokeWidth = (options["strokeWidth"] as? Number)?.toFloat(),
                massiveMode = options["massiveMode"] as? Boolean
            )
        }
    }

    /**
     * Records the user's choice even when there is no danmaku view, so a window created later
     * starts with it through the forced apply.
     */
    fun setDanmakuVisible(visible: Boolean) {
        handler.post {
            danmakuVisibleByUser = visible
            applyDanmakuVisibility()
        }
    }

    /**
     * Pushes visibility to the danmaku view only when it changed, unless forced. INVISIBLE keeps
     * the view's layout in place. The mask is refreshed in both paths, because callers such as
     * updateState may have changed the panel flags.
     */
    private fun applyDanmakuVisibility(force: Boolean = false) {
        val visible = danmakuVisibleByUser
        if (!force && lastDanmakuVisible == visible) {
            updateDanmakuPanelMask()
            return
        }
        lastDanmakuVisible = visible
        danmakuView?.apply {
            setDanmakuVisible(visible)
            visibility = if (visible) View.VISIBLE else View.INVISIBLE
        }
        updateDanmakuPanelMask()
    }

    /**
     * Masks the centered panel area from danmaku while the panel or settings are open. The size
     * comes from the container, or from layoutParams before the first layout. With no usable size,
     * the mask is cleared.
     */
    private fun updateDanmakuPanelMask() {
        val view = danmakuView ?: return
        val width = rootContainer?.width ?: 0
        val height = rootContainer?.height ?: 0
        val viewportW = if (width > 0) width.toFloat() else layoutParams?.width?.toFloat() ?: 0f
        val viewportH = if (height > 0) height.toFloat() else layoutParams?.height?.toFloat() ?: 0f
        if (viewportW <= 0f || viewportH <= 0f) {
            view.clearPanelMaskRect()
            return
        }

        val maskRects = mutableListOf<RectF>()
        if (uiPanelOpen || settingsOpen) {
            // The panel is 82% x 74% of the viewport, bounded by 210..360 dp wide and 180..400 dp
            // tall, but never larger than the viewport. Example: a 600 x 338 px window at density
            // 3 has minimums of 630 and 540 px. Those are cut to 600 and 338, so the panel covers
            // the whole window.
            val panelMinW = minOf(dpToPx(210).toFloat(), viewportW)
            val panelMaxW = minOf(viewportW, dpToPx(360).toFloat()).coerceAtLeast(panelMinW)
            val panelMinH = minOf(dpToPx(180).toFloat(), viewportH)
            val panelMaxH = minOf(viewportH, dpToPx(400).toFloat()).coerceAtLeast(panelMinH)
            val panelW = (viewportW * 0.82f).coerceIn(panelMinW, panelMaxW)
            val panelH = (viewportH * 0.74f).coerceIn(panelMinH, panelMaxH)
            val panelL = ((viewportW - panelW) / 2f).coerceAtLeast(0f)
            val panelT = ((viewportH - panelH) / 2f).coerceAtLeast(0f)
            maskRects.add(RectF(panelL, panelT, panelL + panelW, panelT + panelH))
        }
        if (maskRects.isEmpty()) {
            view.clearMaskRects()
        } else {
            view.setMaskRects(maskRects)
        }
    }

    /**
     * Sizes are sent as doubles, matching the other callbacks on this channel.
     */
    private fun notifyWindowSizeChanged(width: Int, height: Int) {
        invokeCallback(
            "onWindowSizeChanged",
            mapOf("width" to width.toDouble(), "height" to height.toDouble())
        )
    }

    /**
     * Builds a channel on the engine's messenger for each call and posts the invoke to the main
     * thread. Without an engine, the callback is silently dropped, and no reply from Dart is
     * awaited.
     */
    private fun invokeCallback(method: String, args: Any?) {
        try {
            val messenger = flutterEngine?.dartExecutor?.binaryMessenger ?: return
            val channel = MethodChannel(messenger, "com.app/floating_window_callback")
            handler.post {
                channel.invokeMethod(method, args)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Forwards each screen-off broadcast to Dart as onFloatingScreenOff. If registration fails,
     * screenStateReceiver stays null, and a later call may try again.
     */
    private fun registerScreenStateReceiver() {
        if (screenStateReceiver != null) {
            return
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == Intent.ACTION_SCREEN_OFF) {
                    invokeCallback(
                        "onFloatingScreenOff",
                        mapOf("reason" to "screen_off")
                    )
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
        }
        try {
            // From API 33 the receiver must declare whether it is exported. Not exported still
            // receives screen-off, because that is a system broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("DEPRECATION")
                registerReceiver(receiver, filter)
            }
            screenStateReceiver = receiver
        } catch (e: Exception) {
            screenStateReceiver = null
            logE("registerScreenStateReceiver failed: ${e.message}", e)
        }
    }

    private fun unregisterScreenStateReceiver() {
        val receiver = screenStateReceiver ?: return
        try {
            unregisterReceiver(receiver)
        } catch (_: Exception) {
        } finally {
            screenStateReceiver = null
        }
    }

    /**
     * Keeps the screen bright while the window exists. The lock has no timeout and is held until
     * releaseScreenWakeLock runs in removeFloatingWindow. ON_AFTER_RELEASE keeps the screen on
     * briefly after release. A lock already held is not acquired twice.
     */
    private fun acquireScreenWakeLock() {
        if (screenWakeLock?.isHeld == true) {
            return
        }
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            @Suppress("DEPRECATION")
            val flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
                PowerManager.ON_AFTER_RELEASE
            screenWakeLock = pm.newWakeLock(flags, "demoapp:floating_screen")
            screenWakeLock?.acquire()
        } catch (e: Exception) {
            screenWakeLock = null
            logE("acquireScreenWakeLock failed: ${e.message}", e)
        }
    }

    /**
     * Releases only a held lock and clears the field in every case, so a later create starts from
     * a fresh lock.
     */
    private fun releaseScreenWakeLock() {
        try {
            if (screenWakeLock?.isHeld == true) {
                screenWakeLock?.release()
            }
        } catch (_: Exception) {
        } finally {
            screenWakeLock = null
        }
    }

    /**
     * Reads the shared layoutParams, which holds the last applied rect, including after the window
     * has been removed.
     */
    private fun currentRect(): FloatingRectV8? {
        val params = layoutParams ?: return null
        return FloatingRectV8(
            x = params.x,
            y = params.y,
            width = params.width,
            height = params.height
        )
    }

    /**
     * Gestures and Dart's size and move calls start from the queued rect when one is pending, so a
     * change that arrives mid-throttle neither snaps back to nor drops what is queued.
     */
    private fun currentOrPendingRect(): FloatingRectV8? {
        return pendingLayoutRect ?: currentRect()
    }

    /**
     * The max() keeps coerceIn's range valid if the screen is smaller than the minimum size.
     * Example: on a 1080 px wide screen, a 700 px wide rect at x = 500 gets maxX = 380 and moves
     * left to 380.
     */
    private fun clampRect(rect: FloatingRectV8): FloatingRectV8 {
        val width = rect.width.coerceIn(minWindowWidthPx, max(minWindowWidthPx, screenWidth))
        val height = rect.height.coerceIn(minWindowHeightPx, max(minWindowHeightPx, screenHeight))
        val maxX = (screenWidth - width).coerceAtLeast(0)
        val maxY = (screenHeight - height).coerceAtLeast(0)
        return FloatingRectV8(
            x = rect.x.coerceIn(0, maxX),
            y = rect.y.coerceIn(0, maxY),
            width = width,
            height = height
        )
    }

    private fun toPipelineRect(rect: FloatingRectV8): FloatingWindowRect {
        return FloatingWindowRect(rect.x, rect.y, rect.width, rect.height)
    }

    private fun fromPipelineRect(rect: FloatingWindowRect): FloatingRectV8 {
        return FloatingRectV8(rect.x, rect.y, rect.width, rect.height)
    }

    /**
     * apply() writes asynchronously, so saving on every layout apply does not block the gesture
     * thread.
     */
    private fun persistRect(rect: FloatingRectV8) {
        prefs.edit()
            .putInt("window_x", rect.x)
            .putInt("window_y", rect.y)
            .putInt("window_width", rect.width)
            .putInt("window_height", rect.height)
            .apply()
    }

    /**
     * window_x works as a marker that a rect was ever saved. A saved width or height of 0 or less
     * discards the whole record. Otherwise the rect is bounded the same way as clampRect.
     */
    private fun loadPersistedRect(): FloatingRectV8? {
        if (!prefs.contains("window_x")) {
            return null
        }
        val savedX = prefs.getInt("window_x", 0)
        val savedY = prefs.getInt("window_y", 0)
        val savedW = prefs.getInt("window_width", 0)
        val savedH = prefs.getInt("window_height", 0)
        if (savedW <= 0 || savedH <= 0) {
            return null
        }
        val width = savedW.coerceIn(minWindowWidthPx, max(minWindowWidthPx, screenWidth))
        val height = savedH.coerceIn(minWindowHeightPx, max(minWindowHeightPx, screenHeight))
        val maxX = (screenWidth - width).coerceAtLeast(0)
        val maxY = (screenHeight - height).coerceAtLeast(0)
        return FloatingRectV8(
            x = savedX.coerceIn(0, maxX),
            y = savedY.coerceIn(0, maxY),
            width = width,
            height = height
        )
    }

    /**
     * A missing display falls back to 60 Hz, and the result is kept within 60..144 Hz. A service
     * has no display of its own, so from API 30 the default display is asked for by id.
     */
    private fun resolveDisplayRefreshRate(): Float {
        return try {
            val refresh = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY)?.refreshRate
            } else {
                @Suppress("DEPRECATION")
                windowManager?.defaultDisplay?.refreshRate
            } ?: 60f
            refresh.coerceIn(60f, 144f)
        } catch (_: Exception) {
            60f
        }
    }

    /**
     * Reads the platform's status_bar_height dimension and uses 0 when the resource is missing; it
     * only offsets the default y.
     */
    private fun getStatusBarHeightPx(): Int {
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    /**
     * Truncates, but never returns 0 for a positive dp. Example: 8 dp at density 2.75 is 22.0 and
     * gives 22. Zero or negative dp gives 0.
     */
    private fun dpToPx(dp: Int): Int {
        if (dp <= 0) {
            return 0
        }
        val px = dp * resources.displayMetrics.density
        return px.toInt().coerceAtLeast(1)
    }

    private fun logD(msg: String) {
        Log.d(TAG, msg)
    }

    private fun logE(msg: String, error: Throwable? = null) {
        Log.e(TAG, msg, error)
    }

    /**
     * Root view of the window. It decides per gesture whether touches go to Flutter or move and
     * resize the window. Bottom-corner handles resize, one finger drags, and two fingers scale.
     * Once it intercepts, the child gets a cancel and the rest of the gesture comes to
     * onTouchEvent, which applies rects immediately.
     */
    inner class TouchInterceptLayout(context: Context) : FrameLayout(context) {
        private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        /**
         * Lazy because it needs resources. It is at least 1 px, so the full-width check still
         * tolerates rounding at density 1.
         */
        private val horizontalEdgeTolerancePx by lazy {
            maxOf(1, dpToPx(1))
        }
        private var startRawX = 0f
        private var startRawY = 0f
        private var isDragging = false
        private var isHandleResizing = false
        private var isScaling = false
        /**
         * Rects taken when each gesture starts. Moves are computed as deltas from these start
         * rects, not from the current window, so rounding does not add up over a gesture.
         */
        private var dragStartRect = FloatingRectV8(0, 0, 0, 0)
        private var resizeStartRect = FloatingRectV8(0, 0, 0, 0)
        private var scaleStartRect = FloatingRectV8(0, 0, 0, 0)
        private var scaleStartDistance = 0f
        /**
         * The relative position of the pinch midpoint inside the start rect, from 0 to 1. Scaling
         * keeps that point under the fingers.
         */
        private var scaleAnchorX = 0.5f
        private var scaleAnchorY = 0.5f
        private var scaleStartMidX = 0f
        private var scaleStartMidY = 0f
        private var activePointerId0 = -1
        private var activePointerId1 = -1
        private var passSinglePointerToFlutter = false
        private var dragZoneEnabled = false
        /**
         * Records which bottom handle a resize started on: -1 for left, 1 for right, 0 when no
         * resize is active.
         */
        private var activeResizeHandleSide = 0
        private var horizontalEdgeScaleLocked = false
        private var horizontalEdgeLockedWidth = 0
        private var horizontalEdgeLockedHeight = 0
        private var activeDragTouchSlopPx = 0f

        /**
         * Decides at ACTION_DOWN where the gesture will go, then decides on later events whether
         * to take it over. Returning true steals the rest of the stream from Flutter.
         */
        override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
            if (ev == null) {
                return false
            }
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startRawX = ev.rawX
                    startRawY = ev.rawY
                    activePointerId0 = ev.getPointerId(0)
                    activePointerId1 = -1
                    // A handle resize takes over only when controls, panel or settings are showing
                    // and the window is not locked. It intercepts at down, so Flutter never sees
                    // the touch.
                    val resizeHandleSide = resolveResizeHandleSide(ev.x, ev.y)
                    if (resizeHandleSide != 0 &&
                        !uiLocked &&
                        (uiControlsVisible || uiPanelOpen || settingsOpen)
                    ) {
                        val rect = currentOrPendingRect() ?: return false
                        beginHandleResize(rect, resizeHandleSide)
                        isHandleResizing = true
                        isDragging = false
                        isScaling = false
                        passSinglePointerToFlutter = false
                        dragZoneEnabled = false
                        return true
                    }
                    // The two checks combine. The touch goes to Flutter only when shouldPass says
                    // yes and no forced drag applies. Forced drag is off only in the center panel,
                    // on an unlocked progress bar, or on a resize handle while controls show and
                    // the window is unlocked.
                    var passToFlutter = shouldPassSinglePointerToFlutter(ev.x, ev.y)
                    val forceWindowDrag = shouldForceSinglePointerWindowDrag(ev.x, ev.y)
                    if (forceWindowDrag) {
                        passToFlutter = false
                    }
                    passSinglePointerToFlutter = passToFlutter
                    dragZoneEnabled = !passToFlutter
                    // The slop is chosen once at down, so a touch in the right-hand capture strip
                    // keeps its lower threshold for the whole gesture.
                    activeDragTouchSlopPx = resolveDragTouchSlopPx(ev.x, ev.y)
                    isHandleResizing = false
                    isDragging = false
                    isScaling = false
                    return false
                }
                MotionEvent.ACTION_POINTER_DOWN -> {
                    // A second finger starts scaling unless the window is locked or a panel or
                    // settings is open. Scaling takes over at once, even if the first finger was
                    // going to Flutter.
                    if (uiLocked || settingsOpen || uiPanelOpen) {
                        return false
                    }
                    if (ev.pointerCount < 2) {
                        return false
                    }
                    val rect = currentOrPendingRect() ?: return false
                    activePointerId0 = ev.getPointerId(0)
                    activePointerId1 = ev.getPointerId(1)
                    beginScale(ev, rect)
                    isDragging = false
                    isScaling = true
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Only a single unlocked pointer in a drag zone can start a drag, and only
                    // while single-finger drag is enabled. Everything else stays with Flutter.
                    if (isDragging || isScaling || ev.pointerCount != 1) {
                        return false
                    }
                    if (!dragZoneEnabled) {
                        return false
                    }
                    if (passSinglePointerToFlutter || !singleFingerDragEnabled) {
                        return false
                    }
                    val dx = ev.rawX - startRawX
                    val dy = ev.rawY - startRawY
                    val dragThreshold = activeDragTouchSlopPx
                    // Squared distances avoid a square root. Example: with a 24 px slop, a move of
                    // dx = 20 and dy = 15 gives 625 > 576, so the drag begins.
                    if (dx * dx + dy * dy > dragThreshold * dragThreshold) {
                        beginDrag(ev)
                        isDragging = true
                        return true
                    }
                    return false
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    // Resets routing at the end of a gesture that was never intercepted;
                    // finishGesture handles the ones that were.
                    passSinglePointerToFlutter = false
                    dragZoneEnabled = false
                    return false
                }
                else -> return false
            }
        }

        /**
         * Consumes every event it receives, so after an intercept the whole gesture stays here.
         * Unexpected pointer counts are swallowed without moving the window.
         */
        override fun onTouchEvent(event: MotionEvent?): Boolean {
            if (event == null) {
                return false
            }
            when (event.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    if (isScaling && event.pointerCount >= 2) {
                        processScale(event)
                        return true
                    }
                    if (isHandleResizing && event.pointerCount == 1) {
                        processHandleResize(event)
                        return true
                    }
                    if (isDragging && event.pointerCount == 1) {
                        processDrag(event)
                        return true
                    }
                    return true
                }
                // Lifting any one finger ends the gesture. After a pinch, the remaining finger
                // does not turn into a drag.
                MotionEvent.ACTION_POINTER_UP,
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    finishGesture()
                    return true
                }
                else -> return true
            }
        }

        /**
         * The drag origin moves to the point where the slop was crossed, so the window does not
         * jump by the slop distance when dragging begins.
         */
        private fun beginDrag(event: MotionEvent) {
            startRawX = event.rawX
            startRawY = event.rawY
            val rect = currentOrPendingRect() ?: return
            dragStartRect = rect
        }

        private fun beginHandleResize(rect: FloatingRectV8, side: Int) {
            resizeStartRect = rect
            activeResizeHandleSide = side
        }

        /**
         * The start distance is at least 1 px, which keeps the later division finite. Example:
         * midpoint (500, 300) over a rect at (200, 200) sized 600 x 200 gives anchors 0.5 and 0.5.
         */
        private fun beginScale(event: MotionEvent, rect: FloatingRectV8) {
            if (event.pointerCount < 2) {
                return
            }
            val x0 = getRawXCompat(event, 0)
            val y0 = getRawYCompat(event, 0)
            val x1 = getRawXCompat(event, 1)
            val y1 = getRawYCompat(event, 1)
            val midX = (x0 + x1) / 2f
            val midY = (y0 + y1) / 2f
            scaleStartRect = rect
            scaleStartDistance = hypot(x0 - x1, y0 - y1).coerceAtLeast(1f)
            scaleAnchorX = if (rect.width > 0) {
                ((midX - rect.x) / rect.width).coerceIn(0f, 1f)
            } else {
                0.5f
            }
            scaleAnchorY = if (rect.height > 0) {
                ((midY - rect.y) / rect.height).coerceIn(0f, 1f)
            } else {
                0.5f
            }
            scaleStartMidX = midX
            scaleStartMidY = midY
            // A pinch that starts on an already full-width window starts locked, so it cannot grow
            // past that size.
            horizontalEdgeScaleLocked = isTouchingBothHorizontalEdges(rect)
            horizontalEdgeLockedWidth = rect.width
            horizontalEdgeLockedHeight = rect.height
        }

        /**
         * Moves the bottom edge with the finger and keeps the top edge fixed. The side recorded at
         * down decides which horizontal edge follows the finger.
         */
        private fun processHandleResize(event: MotionEvent) {
            val current = currentOrPendingRect() ?: return
            val pointerIndex = event.findPointerIndex(activePointerId0).takeIf { it >= 0 } ?: 0
            val rawX = getRawXCompat(event, pointerIndex)
            val rawY = getRawYCompat(event, pointerIndex)
            val dx = rawX - startRawX
            val dy = rawY - startRawY
            val nextHeight = (resizeStartRect.height + dy.roundToInt())
                .coerceIn(minWindowHeightPx, screenHeight)
            // The left handle keeps the right edge fixed. Example: start x = 400 and width 600
            // with dx = -50 gives width 650 and x = 1000 - 650 = 350.
            val candidate = if (activeResizeHandleSide < 0) {
                val rightEdge = resizeStartRect.x + resizeStartRect.width
                val nextWidth = (resizeStartRect.width - dx.roundToInt())
                    .coerceIn(minWindowWidthPx, screenWidth)
                clampRect(
                    FloatingRectV8(
                        x = rightEdge - nextWidth,
                        y = resizeStartRect.y,
                        width = nextWidth,
                        height = nextHeight
                    )
                )
            } else {
                val nextWidth = (resizeStartRect.width + dx.roundToInt())
                    .coerceIn(minWindowWidthPx, screenWidth)
                clampRect(
                    FloatingRectV8(
                        x = resizeStartRect.x,
                        y = resizeStartRect.y,
                        width = nextWidth,
                        height = nextHeight
                    )
                )
            }
            // When clamping leaves the rect unchanged, nothing is applied and no size callback
            // goes to Dart.
            if (candidate == current) {
                perfStats.onLayoutSkip()
                return
            }
            applyLayoutRectImmediately(
                candidate,
                notifySizeChange = candidate.width != current.width || candidate.height != current.height
            )
        }

        /**
         * Drags the start rect by the finger's screen delta. Example: start x = 100 and dx = 30.4
         * gives x = 130, which is then clamped to the screen.
         */
        private fun processDrag(event: MotionEvent) {
            val current = currentOrPendingRect() ?: return
            val pointerIndex = event.findPointerIndex(activePointerId0).takeIf { it >= 0 } ?: 0
            val rawX = getRawXCompat(event, pointerIndex)
            val rawY = getRawYCompat(event, pointerIndex)
            val dx = rawX - startRawX
            val dy = rawY - startRawY
            val candidate = clampRect(
                dragStartRect.copy(
                    x = dragStartRect.x + dx.roundToInt(),
                    y = dragStartRect.y + dy.roundToInt()
                )
            )
            if (candidate == current) {
                perfStats.onLayoutSkip()
                return
            }
            applyLayoutRectImmediately(candidate)
        }

        /**
         * Scales the start rect by the ratio of finger distances, keeps its aspect ratio, and
         * places it so the anchor point sits under the current midpoint. That way the pinch can
         * also move the window.
         */
        private fun processScale(event: MotionEvent) {
            val current = currentOrPendingRect() ?: return
            if (event.pointerCount < 2) {
                return
            }
            val index0 = event.findPointerIndex(activePointerId0).takeIf { it >= 0 } ?: 0
            val index1 = event.findPointerIndex(activePointerId1).takeIf { it >= 0 }
                ?: if (event.pointerCount > 1) 1 else 0
            if (index0 == index1) {
                return
            }

            val x0 = getRawXCompat(event, index0)
            val y0 = getRawYCompat(event, index0)
            val x1 = getRawXCompat(event, index1)
            val y1 = getRawYCompat(event, index1)
            perfStats.onScaleMove()
            val midX = (x0 + x1) / 2f
            val midY = (y0 + y1) / 2f
            // Example: distance 200 growing to 300 gives a scale of 1.5. A 600 x 338 start becomes
            // 900 wide and 900 / 1.775 = 507 tall. With anchors of 0.5 and a midpoint at x = 500,
            // x = 500 - 450 = 50.
            val scale = hypot(x0 - x1, y0 - y1).coerceAtLeast(1f) / scaleStartDistance
            val ratio = if (scaleStartRect.height > 0) {
                scaleStartRect.width.toFloat() / scaleStartRect.height.toFloat()
            } else {
                16f / 9f
            }
            val nextWidthRaw = (scaleStartRect.width * scale).roundToInt()
            val nextHeightRaw = (nextWidthRaw / ratio).roundToInt()
            val nextWidth = nextWidthRaw.coerceIn(minWindowWidthPx, screenWidth)
            val nextHeight = nextHeightRaw.coerceIn(minWindowHeightPx, screenHeight)
            val anchorX = midX - nextWidth * scaleAnchorX
            val anchorY = midY - nextHeight * scaleAnchorY
            var candidate = clampRect(
                FloatingRectV8(
                    x = anchorX.roundToInt(),
                    y = anchorY.roundToInt(),
                    width = nextWidth,
                    height = nextHeight
                )
            )
            // The width is clamped to the screen, but the raw height keeps growing with the
            // fingers. Once an enlarged rect spans both screen edges, the size freezes there to
            // keep the aspect ratio. Shrinking below the frozen size unlocks it.
            val isScalingUp = candidate.width > current.width || candidate.height > current.height
            if (!horizontalEdgeScaleLocked && isScalingUp && isTouchingBothHorizontalEdges(candidate)) {
                horizontalEdgeScaleLocked = true
                horizontalEdgeLockedWidth = candidate.width
                horizontalEdgeLockedHeight = candidate.height
            }
            if (horizontalEdgeScaleLocked) {
                if (candidate.width >= horizontalEdgeLockedWidth && candidate.height >= horizontalEdgeLockedHeight) {
                    candidate = clampRect(
                        FloatingRectV8(
                            x = (midX - horizontalEdgeLockedWidth * scaleAnchorX).roundToInt(),
                            y = (midY - horizontalEdgeLockedHeight * scaleAnchorY).roundToInt(),
                            width = horizontalEdgeLockedWidth,
                            height = horizontalEdgeLockedHeight
                        )
                    )
                } else {
                    horizontalEdgeScaleLocked = false
                }
            }
            // Skips identical rects so a still pinch does not cause repeated layout updates.
            if (candidate == current) {
                perfStats.onScaleSkip()
                return
            }
            perfStats.onScaleApply()
            applyLayoutRectImmediately(
                candidate,
                notifySizeChange = candidate.width != current.width || candidate.height != current.height
            )
            scaleStartMidX = midX
            scaleStartMidY = midY
        }

        /**
         * Resets every per-gesture field, so the next ACTION_DOWN starts from a clean state
         * whichever gesture ended.
         */
        private fun finishGesture() {
            isDragging = false
            isScaling = false
            isHandleResizing = false
            passSinglePointerToFlutter = false
            dragZoneEnabled = false
            activePointerId0 = -1
            activePointerId1 = -1
            activeResizeHandleSide = 0
            scaleStartMidX = 0f
            scaleStartMidY = 0f
            scaleStartDistance = 0f
            horizontalEdgeScaleLocked = false
            horizontalEdgeLockedWidth = 0
            horizontalEdgeLockedHeight = 0
            activeDragTouchSlopPx = 0f
        }

        // -1 for the bottom-left resize handle, 1 for the bottom-right one, 0 otherwise.
        private fun resolveResizeHandleSide(localX: Float, localY: Float): Int {
            // Uses the view size, or the window rect before the first layout. The hit box pads the
            // handle by 1.5 times its size on each side. Example for 600 x 338 px: hit size 29.07,
            // padding 43.6, inset 2.1. That gives rows 263..380, a left span of -41..75, and a
            // right span of 525..641.
            val w = if (width > 0) width else (currentRect()?.width ?: 0)
            val h = if (height > 0) height else (currentRect()?.height ?: 0)
            if (w <= 0 || h <= 0) {
                return 0
            }
            val shortSide = min(w, h).toFloat().coerceIn(120f, 1400f)
            val panelControlSize = (shortSide * 0.1f).coerceIn(22f, 32f)
            val handleCircleDiameter = (panelControlSize * 0.56f).coerceIn(12f, 18f)
            val rateVisualSafe = (shortSide * 0.025f).coerceIn(4f, 10f)
            val handleHitSize =
                ((handleCircleDiameter * 1.12f).coerceIn(14f, 22f) + 5f).coerceIn(18f, 26f) + 4f
            val hitPadding = (4f * handleHitSize - handleHitSize) / 2f
            val handleEdgeInset = (rateVisualSafe * 0.25f).coerceIn(2f, 6f)
            val handleBottomY = h - handleEdgeInset
            if (localY < handleBottomY - handleHitSize - hitPadding ||
                localY > handleBottomY + hitPadding
            ) {
                return 0
            }
            if (localX in (handleEdgeInset - hitPadding)..(handleEdgeInset + handleHitSize + hitPadding)) {
                return -1
            }
            val rightEdgeX = w - handleEdgeInset
            return if (localX in (rightEdgeX - handleHitSize - hitPadding)..(rightEdgeX + hitPadding)) 1 else 0
        }

        /**
         * Inside the 92 dp strip along the right edge, a drag starts after a quarter of the system
         * slop, with a minimum of 1 px. Elsewhere, the full system slop applies.
         */
        private fun resolveDragTouchSlopPx(localX: Float, localY: Float): Float {
            val w = if (width > 0) width else (currentRect()?.width ?: 0)
            val captureWidth = dpToPx(92)
            if (w > 0 && localX >= w - captureWidth) {
                return max(1f, touchSlop * 0.25f)
            }
            return touchSlop.toFloat()
        }

        private fun resolveResizeHandleZonePx(contentW: Int, contentH: Int): Float {
            val density = resources.displayMetrics.density.coerceAtLeast(1f)
            val shortSideDp = (min(contentW, contentH) / density).coerceIn(120f, 1400f)
            val panelControlSizeDp = (shortSideDp * 0.1f).coerceIn(22f, 32f)
            val rateVisualSafeDp = (shortSideDp * 0.025f).coerceIn(4f, 10f)
            return ((panelControlSizeDp * 2f).coerceIn(42f, 60f) + rateVisualSafeDp * 0.5f) * density
        }

        /**
         * Uses the same panel geometry as updateDanmakuPanelMask, so touches in the masked panel
         * area reach Flutter. The zone also applies in priority mode, which the mask does not
         * cover.
         */
        private fun isInCenterPanelZone(localX: Float, localY: Float, contentW: Int, contentH: Int): Boolean {
            if (!uiPriorityMode && !settingsOpen && !uiPanelOpen) {
                return false
            }
            val viewportW = contentW.toFloat()
            val viewportH = contentH.toFloat()
            val panelMinW = minOf(dpToPx(210).toFloat(), viewportW)
            val panelMaxW = minOf(viewportW, dpToPx(360).toFloat()).coerceAtLeast(panelMinW)
            val panelMinH = minOf(dpToPx(180).toFloat(), viewportH)
            val panelMaxH = minOf(viewportH, dpToPx(400).toFloat()).coerceAtLeast(panelMinH)
            val panelW = (viewportW * 0.82f).coerceIn(panelMinW, panelMaxW)
            val panelH = (viewportH * 0.74f).coerceIn(panelMinH, panelMaxH)
            val panelL = ((viewportW - panelW) / 2f).coerceAtLeast(0f)
            val panelT = ((viewportH - panelH) / 2f).coerceAtLeast(0f)
            val panelR = panelL + panelW
            val panelB = panelT + panelH
            return localX in panelL..panelR && localY in panelT..panelB
        }

        private fun isInResizeHandleZone(localX: Float, localY: Float, contentW: Int, contentH: Int): Boolean {
            return resolveResizeHandleSide(localX, localY) != 0
        }

        /**
         * The left edge counts as touched within the tolerance of x = 0, and the right edge within
         * the tolerance of screenWidth.
         */
        private fun isTouchingBothHorizontalEdges(rect: FloatingRectV8): Boolean {
            val touchLeftEdge = rect.x <= horizontalEdgeTolerancePx
            val touchRightEdge = (rect.x + rect.width) >= (screenWidth - horizontalEdgeTolerancePx)
            return touchLeftEdge && touchRightEdge
        }

        /**
         * A band above the bottom edge, inset from both sides, worked out in dp. Example: a 600 x
         * 338 px window at density 3 is 200 x 112.7 dp. It clamps to a 120 dp short side, padding
         * 94.3 and slop 12.1, so the band covers x 82..118 dp and y 63..113 dp.
         */
        private fun isInProgressBarZone(localX: Float, localY: Float, contentW: Int, contentH: Int): Boolean {
            val density = resources.displayMetrics.density.coerceAtLeast(1f)
            val cw = contentW.toFloat() / density
            val ch = contentH.toFloat() / density
            val shortSideDp = min(cw, ch).coerceIn(120f, 1400f)

            val panelControlSizeDp = (shortSideDp * 0.1f).coerceIn(22f, 32f)
            val rateVisualSafeDp = (shortSideDp * 0.025f).coerceIn(4f, 10f)
            val progressTrackDp = (shortSideDp * 0.018f).coerceIn(3f, 8f)
            val handleZoneDp = (panelControlSizeDp * 2f).coerceIn(42f, 60f)

            val horizontalPaddingDp = rateVisualSafeDp +
                (handleZoneDp * 0.58f).coerceIn(24f, 42f) +
                12f +
                (panelControlSizeDp * 2.3f).coerceIn(42f, 60f) +
                (progressTrackDp * 0.72f).coerceIn(1.4f, 3.2f)
            val horizontalSlopDp = (panelControlSizeDp * 0.55f).coerceIn(12f, 18f)
            val verticalSlopDp = (panelControlSizeDp * 0.65f).coerceIn(14f, 22f)

            val leftEdge = (horizontalPaddingDp - horizontalSlopDp).coerceAtLeast(0f)
            val rightEdge = (cw - horizontalPaddingDp + horizontalSlopDp).coerceAtMost(cw)
            if (rightEdge <= leftEdge) {
                return false
            }

            val topEdge = (ch - ((panelControlSizeDp * 1.32f).coerceIn(28f, 52f) + 6f) - verticalSlopDp)
                .coerceAtLeast(0f)
            val localXDp = localX / density
            val localYDp = localY / density
            return localXDp in leftEdge..rightEdge && localYDp in topEdge..ch
        }

        /**
         * The rules are checked in order. The center panel goes to Flutter. Paused and unlocked
         * goes to Flutter. Hidden controls while not paused mean a drag. After that, the resize
         * handle, an unlocked progress bar, the right 70 dp, and the bottom 66 dp when controls
         * show and the window is unlocked all go to Flutter.
         */
        private fun shouldPassSinglePointerToFlutter(localX: Float, localY: Float): Boolean {
            val contentW = if (width > 0) width else (currentRect()?.width ?: 0)
            val contentH = if (height > 0) height else (currentRect()?.height ?: 0)
            if (contentW <= 0 || contentH <= 0) {
                return false
            }
            val inPanelZone = isInCenterPanelZone(localX, localY, contentW, contentH)
            if (inPanelZone) {
                return true
            }
            if (uiPausedMode && uiControlsVisible && !uiLocked) {
                return true
            }
            if (uiPausedMode && !uiControlsVisible && !uiLocked) {
                return true
            }
            if (!uiControlsVisible && !uiPausedMode) {
                return false
            }
            if (isInResizeHandleZone(localX, localY, contentW, contentH)) {
                return true
            }
            if (!uiLocked && isInProgressBarZone(localX, localY, contentW, contentH)) {
                return true
            }
            if (localX >= contentW - dpToPx(70)) {
                return true
            }
            if (uiControlsVisible && !uiLocked && localY >= contentH - dpToPx(66)) {
                return true
            }
            return false
        }

        /**
         * Forces a drag everywhere except the center panel, an unlocked progress bar, and a resize
         * handle while controls show and the window is unlocked. Without a usable size, it always
         * forces.
         */
        private fun shouldForceSinglePointerWindowDrag(localX: Float, localY: Float): Boolean {
            val contentW = if (width > 0) width else (currentRect()?.width ?: 0)
            val contentH = if (height > 0) height else (currentRect()?.height ?: 0)
            if (contentW <= 0 || contentH <= 0) {
                return true
            }
            if (isInCenterPanelZone(localX, localY, contentW, contentH)) {
                return false
            }
            if (!uiLocked && isInProgressBarZone(localX, localY, contentW, contentH)) {
                return false
            }
            if (uiControlsVisible && !uiLocked &&
                isInResizeHandleZone(localX, localY, contentW, contentH)
            ) {
                return false
            }
            return true
        }

        /**
         * Before API 29 there is no raw coordinate per pointer. The pointer's local offset from
         * pointer 0 is added to the raw position of pointer 0, which assumes the view is not
         * scaled or rotated on screen.
         */
        private fun getRawXCompat(event: MotionEvent, pointerIndex: Int): Float {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                event.getRawX(pointerIndex)
            } else {
                event.rawX + (event.getX(pointerIndex) - event.getX(0))
            }
        }

        private fun getRawYCompat(event: MotionEvent, pointerIndex: Int): Float {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                event.getRawY(pointerIndex)
            } else {
                event.rawY + (event.getY(pointerIndex) - event.getY(0))
            }
        }
    }
}
