/*
 * Draws scrolling text items on a transparent TextureView from a dedicated thread that starts when
 * the surface texture becomes available and stops when it is destroyed. Callers add items through
 * addDanmaku, which measures the text, chooses a vertical track by comparing per-track end times
 * with wall-clock time, and appends a pooled item to the active list. Each frame, the render
 * thread clears the canvas, clips out the mask rects, moves every active item left by a distance
 * scaled to the elapsed time, draws it, and recycles items that have passed the left edge. The
 * active list, the pool and the masks are shared between threads and guarded by activeDanmakuLock.
 */
package com.example.qingcheng

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Region
import android.graphics.SurfaceTexture
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Display
import android.view.TextureView
import android.view.WindowManager
import kotlin.collections.ArrayDeque

/**
 * 原生 Canvas 弹幕引擎
 * 
 * 支持特性：
 * - Canvas 原生渲染
 * - 弹幕轨道防碰撞
 * - 专属渲染线程独立于 UI 线程
 * - 弹幕对象池复用
 * - 支持滚动弹幕
 */
class NativeDanmakuView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextureView(context, attrs, defStyleAttr), TextureView.SurfaceTextureListener {

    /**
     * MAX_TRACKS sizes trackEndTimes and caps the track count that findAvailableTrack computes;
     * DEFAULT_AREA is the fraction of the view height that tracks may cover.
     */
    companion object {
        private const val TAG = "NativeDanmakuView"
        private const val DEFAULT_FONT_SIZE_SP = 14f
        private const val DEFAULT_DURATION_MS = 6000L
        private const val DEFAULT_OPACITY = 0.9f
        private const val DEFAULT_AREA = 0.2f
        private const val MAX_TRACKS = 24
        private const val TRACK_PADDING_DP = 4f
    }

    // ===== 配置参数 =====
    private var fontSizePx = spToPx(DEFAULT_FONT_SIZE_SP)
    /**
     * In the renderer, an item at speed 1 covers width plus 200 px in this many milliseconds;
     * updateOption converts from seconds.
     */
    private var durationMs = DEFAULT_DURATION_MS
    private var opacity = DEFAULT_OPACITY
    private var area = DEFAULT_AREA
    private var speed = 1.0f
    /**
     * Read once in init; the render thread turns it into a frame period when it starts, so 60 Hz
     * gives 16,666,666 ns.
     */
    private var screenRefreshRate = 60f
    private var isVisible = true
    // Track height as a multiple of the font size; null keeps font size plus padding.
    private var lineHeight: Float? = null
    private var strokeWidthPx = 0f
    // When every track is busy, massive mode overlaps items on the earliest-freed track; otherwise
    // the new item is dropped.
    private var massiveMode = true
    
    // ===== 弹幕数据 =====
    private val activeDanmakus = ArrayList<DanmakuItem>(256)
    /**
     * Holds reset items for reuse; recycleDanmakuItem keeps at most 200 of them.
     */
    private val danmakuPool = ArrayDeque<DanmakuItem>(200)
    
    // 轨道位置防碰撞以及锁定
    private val activeDanmakuLock = Any()
    /**
     * Wall-clock millisecond per track until which a new item would run into the last one placed
     * there; 0 or any past time means the track is free.
     */
    private val trackEndTimes = LongArray(MAX_TRACKS) { 0L }

    // No danmaku is drawn inside these rects, such as the open panel.
    private val maskRects = ArrayList<RectF>()

    // ===== 渲染资源 =====
    private val textPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = fontSizePx
        setShadowLayer(2f, 1f, 1f, Color.BLACK)
    }
    private val strokePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        textSize = fontSizePx
    }
    
    // 用于在子线程 Canvas 渲染的线程
    private var renderThread: RenderThread? = null
    private var isRunning = false
    private var isPaused = false
    private var lastFrameTimeNs = 0L

    // 处理 surface 生命周期
    private var surfaceReady = false
    private val handler = Handler(Looper.getMainLooper())

    init {
        surfaceTextureListener = this
        // Without a transparent view, the content under the overlay would be hidden.
        isOpaque = false // 透明，只绘制弹幕
        
        // 获取屏幕刷新率
        resolveScreenRefreshRate()
    }

    /**
     * Falls back to 60 Hz when the service or display is null, or when the lookup throws.
     */
    private fun resolveScreenRefreshRate() {
        screenRefreshRate = try {
            // The service that hosts the view has no display of its own, so it is asked for by id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.getSystemService(DisplayManager::class.java)
                    ?.getDisplay(Display.DEFAULT_DISPLAY)?.refreshRate ?: 60f
            } else {
                @Suppress("DEPRECATION")
                (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)
                    ?.defaultDisplay?.refreshRate ?: 60f
            }
        } catch (e: Exception) {
            60f
        }
    }

    // ===== Surface 生命周期 =====

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        surfaceReady = true
        startRenderThread()
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        surfaceReady = false
        stopRenderThread()
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }

    private fun startRenderThread() {
        // Prevents a second thread when the surface becomes available again while the old thread
        // is still alive.
        if (renderThread != null && renderThread?.isAlive == true) return
        isRunning = true
        renderThread = RenderThread().apply { start() }
    }

    private fun stopRenderThread() {
        isRunning = false
        // The interrupt wakes the thread from sleep, and run() breaks on the InterruptedException;
        // clearing isRunning also ends the loop.
        renderThread?.interrupt()
        renderThread = null
    }

    // ===== 渲染线程 =====

    private inner class RenderThread : Thread("DanmakuRender") {
        override fun run() {
            val targetFrameTimeNs = (1_000_000_000L / screenRefreshRate).toLong()
            
            while (isRunning && !isInterrupted) {
                val frameStartTime = System.nanoTime()
                
                // While paused, hidden or without a surface, the loop keeps ticking at frame rate
                // but draws nothing.
                if (!isPaused && surfaceReady && isVisible) {
                    renderFrame()
                }
                
                val frameTime = System.nanoTime() - frameStartTime
                val sleepTime = targetFrameTimeNs - frameTime
                if (sleepTime > 0) {
                    try {
                        // Splits the wait into milliseconds and leftover nanoseconds, e.g.
                        // 10,500,000 ns becomes 10 ms plus 500,000 ns; a frame that overran its
                        // period gets no sleep.
                        sleep(sleepTime / 1_000_000, (sleepTime % 1_000_000).toInt())
                    } catch (e: InterruptedException) {
                        break
                    }
                }
            }
        }
    }

    /**
     * 渲染单帧（核心绘制循环）
     */
    private fun renderFrame() {
        val canvas: Canvas = try {
            lockCanvas() ?: return
        } catch (e: Exception) {
            return
        }
        
        try {
            // The first frame, with lastFrameTimeNs still 0, assumes 16 ms; resume() resets the
            // stamp so paused time does not become one large jump.
            val deltaTimeMs = if (lastFrameTimeNs > 0) {
                (System.nanoTime() - lastFrameTimeNs) / 1_000_000f
            } else 16f
            lastFrameTimeNs = System.nanoTime()

            // The view is not opaque, so the previous frame's text must be erased explicitly.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

            // 计算本帧的移动距离
            val diffWidth = width + 200f // 额外延伸
            // Example: width 1000 and duration 6000 ms give (1000+200)/6000 = 0.2 px/ms at speed
            // 1, so a 16 ms frame moves each item 3.2 px.
            val baseSpeedPxMs = diffWidth / durationMs * speed
            
            val moveDistance = baseSpeedPxMs * deltaTimeMs

            synchronized(activeDanmakuLock) {
                // Every mask is removed from the drawable area before any text is drawn; the clip
                // lives only on this locked canvas.
                for (mask in maskRects) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        canvas.clipOutRect(mask)
                    } else {
                        @Suppress("DEPRECATION")
                        canvas.clipRect(mask, Region.Op.DIFFERENCE)
                    }
                }
                // 倒序遍历，绘制并按坐标剔除
                for (i in activeDanmakus.size - 1 downTo 0) {
                    val danmaku = activeDanmakus[i]
                    danmaku.x -= moveDistance
                    
                    // An item is recycled only after its right edge passes x = 0.
                    if (danmaku.x + danmaku.textWidth < 0) {
                        // 屏幕外则回收
                        val recycled = activeDanmakus.removeAt(i)
                        recycleDanmakuItem(recycled)
                    } else {
                        // 绘制
                        textPaint.color = danmaku.color
                        // Alpha is set after the color because assigning the color also overwrites
                        // the alpha.
                        textPaint.alpha = (opacity * 255).toInt()
                        if (strokeWidthPx > 0f) {
                            // The outline is drawn first so the filled text sits on top of it.
                            strokePaint.alpha = textPaint.alpha
                            canvas.drawText(danmaku.text, danmaku.x, danmaku.y, strokePaint)
                        }
                        canvas.drawText(danmaku.text, danmaku.x, danmaku.y, textPaint)
                    }
                }
            }
        } finally {
            try {
                unlockCanvasAndPost(canvas)
            } catch (e: Exception) {
                // Surface 可能在调用时已经被销毁
            }
        }
    }

    // ===== 公开方法 =====

    fun addDanmaku(text: String, color: Int = Color.WHITE, time: Long = System.currentTimeMillis()) {
        // Items arriving while hidden or without a surface are discarded, not queued.
        if (!surfaceReady || text.isBlank() || !isVisible) return
        
        val textWidth = textPaint.measureText(text)
        // A null track means every track was busy and massive mode is off, so the item is dropped;
        // y is a text baseline.
        val y = findAvailableTrack(textWidth) ?: return
        val item = obtainDanmakuItem()
        item.apply {
            this.text = text
            this.color = color
            this.startTime = time
            // New items start just past the right edge, with x marking the left edge of the text.
            this.x = width.toFloat()
            this.textWidth = textWidth
            this.y = y
        }
        
        synchronized(activeDanmakuLock) {
            activeDanmakus.add(item)
        }
    }

    fun addDanmakuBatch(items: List<DanmakuData>) {
        if (!surfaceReady || !isVisible) return
        for (data in items) {
            addDanmaku(data.text, data.color, data.time)
        }
    }

    fun clear() {
        synchronized(activeDanmakuLock) {
            for (item in activeDanmakus) {
                recycleDanmakuItem(item)
            }
            activeDanmakus.clear()
        }
        // Resets all tracks to free so new items can land anywhere at once.
        trackEndTimes.fill(0L)
    }

    fun stop() {
        stopRenderThread()
    }

    fun setMaskRects(rects: List<RectF>) {
        synchronized(activeDanmakuLock) {
            maskRects.clear()
            // Copies each rect so later changes by the caller do not affect the clip.
            rects.mapTo(maskRects) { RectF(it) }
        }
    }

    fun clearMaskRects() {
        synchronized(activeDanmakuLock) {
            maskRects.clear()
        }
    }

    // The panel rect is the only mask the service sets, so this clears every mask.
    fun clearPanelMaskRect() {
        clearMaskRects()
    }

    fun pause() {
        isPaused = true
    }

    fun resume() {
        isPaused = false
        lastFrameTimeNs = System.nanoTime()
    }

    fun setDanmakuVisible(visible: Boolean) {
        isVisible = visible
        if (!visible) {
            // Hiding also drops all current items and frees the tracks.
            clear()
        }
    }

    fun updateOption(
        fontSize: Float? = null,
        duration: Float? = null,
        opacity: Float? = null,
        area: Float? = null,
        speed: Float? = null,
        lineHeight: Float? = null,
        strokeWidth: Float? = null,
        massiveMode: Boolean? = null
    ) {
        fontSize?.let {
            fontSizePx = spToPx(it)
            textPaint.textSize = fontSizePx
            strokePaint.textSize = fontSizePx
        }
        // Seconds to milliseconds, e.g. 6.5 becomes 6500.
        duration?.let { durationMs = (it * 1000).toLong() }
        opacity?.let { this.opacity = it }
        // Area is kept between 8% and 100% of the view height, and speed between 0.5x and 3x.
        area?.let { this.area = it.coerceIn(0.08f, 1f) }
        speed?.let { this.speed = it.coerceIn(0.5f, 3f) }
        lineHeight?.let { this.lineHeight = it.coerceIn(1f, 3f) }
        // The outline width is given in dp; 0 turns it off.
        strokeWidth?.let {
            // Negative widths are treated as 0, which turns the outline off.
            strokeWidthPx = dpToPx(it.coerceAtLeast(0f))
            strokePaint.strokeWidth = strokeWidthPx
        }
        massiveMode?.let { this.massiveMode = it }
    }

    // ===== 内部工具 =====

    private fun findAvailableTrack(textWidth: Float): Float? {
        val padPx = dpToPx(TRACK_PADDING_DP)
        // Example: 14 sp at scaledDensity 3 gives 42 px, and 4 dp at density 3 gives 12 px, so
        // tracks are 54 px; a lineHeight of 1.5 gives 63 px instead.
        val trackHeight = lineHeight?.let { fontSizePx * it } ?: (fontSizePx + padPx)
        // Example: height 2000 and area 0.2 give 400 / 54 = 7 tracks, always kept within 1 to
        // MAX_TRACKS.
        val maxTracks = ((height * area) / trackHeight).toInt().coerceIn(1, MAX_TRACKS)
        val currentTime = System.currentTimeMillis()
        
        val availableWidth = (width + textWidth).coerceAtLeast(1f)
        // This speed estimate uses width plus this text's width, not the width plus 200 that
        // renderFrame uses.
        val moveSpeedPxMs = (availableWidth / durationMs) * speed
        // 留出安全距离 (+ 24dp padding)
        val requiredTimeMs = ((textWidth + dpToPx(24f)) / moveSpeedPxMs).toLong().coerceAtLeast(140L)

        // The fallback starts at track 0, and the loop keeps the track with the strictly earliest
        // end time.
        var bestTrack = 0
        var minEndTime = trackEndTimes[0]

        // The first free track wins. When all are busy, massive mode reuses the track that frees
        // up earliest, so items may overlap; otherwise the item is dropped (null).
        for (i in 0 until maxTracks) {
            if (trackEndTimes[i] <= currentTime) {
                trackEndTimes[i] = currentTime + requiredTimeMs
                // Adding fontSizePx turns the track top into the text baseline.
                return (i * trackHeight) + fontSizePx
            }
            if (trackEndTimes[i] < minEndTime) {
                minEndTime = trackEndTimes[i]
                bestTrack = i
            }
        }
        if (!massiveMode) return null

        trackEndTimes[bestTrack] = currentTime + requiredTimeMs
        return (bestTrack * trackHeight) + fontSizePx
    }

    // The render thread recycles into the pool under activeDanmakuLock, so taking from it does too.
    private fun obtainDanmakuItem(): DanmakuItem =
        synchronized(activeDanmakuLock) { danmakuPool.removeFirstOrNull() } ?: DanmakuItem()
    
    /**
     * Callers hold activeDanmakuLock when calling this; once the pool holds 200 items, extra ones
     * are left for garbage collection.
     */
    private fun recycleDanmakuItem(item: DanmakuItem) {
        item.reset()
        if (danmakuPool.size < 200) {
            danmakuPool.addLast(item)
        }
    }

    private fun spToPx(sp: Float): Float {
        val metrics = resources.displayMetrics
        // scaledDensity includes the user's font scale, so text sizes follow the system setting.
        return sp * metrics.scaledDensity
    }

    private fun dpToPx(dp: Float): Float {
        val metrics = resources.displayMetrics
        return dp * metrics.density
    }

    /**
     * The time is passed through as the item's startTime.
     */
    data class DanmakuData(val text: String, val color: Int = Color.WHITE, val time: Long = 0L)

    /**
     * Mutable so pooled instances can be refilled; x and y are in view pixels, with y a text
     * baseline.
     */
    class DanmakuItem {
        var text: String = ""
        var color: Int = Color.WHITE
        var startTime: Long = 0
        var x: Float = 0f
        var y: Float = 0f
        var textWidth: Float = 0f

        /**
         * Restores the defaults before an item goes back into the pool.
         */
        fun reset() {
            text = ""
            color = Color.WHITE
            startTime = 0
            x = 0f
            y = 0f
            textWidth = 0f
        }
    }
}
