/*
 * Builds and posts the single ongoing notification that keeps the mesh service in the foreground.
 * The channel must exist before notifications are posted on API 26 and later, since every
 * notification uses CHANNEL_ID, and the service creates it in onCreate. buildNotification makes
 * the first notification with an optional Stop action. updateNotification rebuilds it with state,
 * node count and the same optional Stop action and reposts it under the same id, so it replaces the
 * one shown.
 */
package pro.fenmeto.meshed.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat

/**
 * Manages the foreground service notification for the mesh network.
 */
class MeshNotificationManager(private val context: Context) {

    companion object {
        const val CHANNEL_ID = "mesh_network_channel"
        /**
         * The service passes the same id to startForeground, so notify replaces the foreground
         * notification instead of adding a second one.
         */
        const val NOTIFICATION_ID = 1001
    }

    /**
     * Create the notification channel (required for Android O+).
     */
    fun createNotificationChannel() {
        // Channels exist only from API 26; on older versions the priority set in buildNotification
        // governs instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Mesh Network",
                NotificationManager.IMPORTANCE_LOW // Low importance to avoid being intrusive
            ).apply {
                description = "Mesh network background service"
                setShowBadge(false)
            }

            val notificationManager = context.getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }
    }

    /**
     * Build the foreground service notification.
     */
    fun buildNotification(
        title: String = "Mesh Network",
        text: String = "Connected to mesh network",
        stopIntent: PendingIntent? = null
    ): Notification {
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(17301632) // System drawable resource id
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)

        // Add stop action if provided
        stopIntent?.let {
            // The Stop action is added only when a PendingIntent is given.
            builder.addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Stop",
                it
            )
        }

        return builder.build()
    }

    /**
     * Update the notification with new information.
     */
    fun updateNotification(nodeCount: Int, state: String, stopIntent: PendingIntent? = null) {
        // With state "Scanning" and nodeCount 3 the text reads "Scanning • 3 nodes"; the rebuilt
        // notification keeps the Stop action when the stopIntent is passed again.
        val notification = buildNotification(
            title = "Mesh Network",
            text = "$state • $nodeCount nodes",
            stopIntent = stopIntent
        )

        val notificationManager = context.getSystemService(NotificationManager::class.java)
        notificationManager?.notify(NOTIFICATION_ID, notification)
    }
}
