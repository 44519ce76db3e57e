/*
 * Keeps the given service in the foreground with an ongoing, low-importance, silent notification
 * while the floating window runs. start creates the channel where needed and calls
 * startForeground. stop leaves the foreground state and removes the notification. The started flag
 * makes repeated start or stop calls no-ops.
 */
package com.example.qingcheng

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.os.Build

class FloatingWindowForegroundNotifier(
    private val service: Service,
) {
    /**
     * True only between a start and the matching stop, so startForeground and stopForeground each
     * run once per cycle.
     */
    private var started = false

    fun start() {
        if (started) return
        ensureChannel()
        service.startForeground(NOTIFICATION_ID, buildNotification())
        started = true
    }

    fun stop() {
        if (!started) return
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        started = false
    }

    private fun ensureChannel() {
        // Notification channels exist only from API 26 (O); older versions skip creation and use
        // the channel-less builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "外部小窗口播放状态通知"
            setShowBadge(false)
            enableVibration(false)
            setSound(null, null)
        }
        // Runs on every start; creating a channel whose id already exists does not add a second
        // channel.
        manager.createNotificationChannel(channel)
    }

    @Suppress("DEPRECATION")
    private fun buildNotification(): Notification {
        // The Builder(context, channelId) constructor needs API 26; older versions use the
        // deprecated single-argument form, hence the suppression.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(service, CHANNEL_ID)
                .setContentTitle("小窗口播放中")
                .setContentText("点击返回应用可关闭或恢复全屏")
                .setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .build()
        } else {
            Notification.Builder(service)
                .setContentTitle("小窗口播放中")
                .setContentText("点击返回应用可关闭或恢复全屏")
                .setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .build()
        }
    }

    companion object {
        private const val CHANNEL_ID = "floating_window_channel"
        private const val CHANNEL_NAME = "悬浮窗播放"
        /**
         * The id passed to startForeground, which identifies the notification this service shows.
         */
        private const val NOTIFICATION_ID = 782001
    }
}
