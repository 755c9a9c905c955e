/*
 * Stand-in for androidx.core's NotificationCompat, which no registry reachable here serves.
 * It holds only the members that Meshed calls and does the work on the framework's own
 * android.app.Notification.Builder.
 */
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.drawable.Icon

object NotificationCompat {
    const val PRIORITY_LOW = -1
    const val CATEGORY_SERVICE = Notification.CATEGORY_SERVICE

    class Builder(private val context: Context, channelId: String) {
        /**
         * androidx's NotificationCompat.Builder also works below API 26, but this stub uses the
         * framework constructor that takes a channel id, which exists only from API 26.
         */
        private val builder = Notification.Builder(context, channelId)

        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }

        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }

        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }

        @Suppress("DEPRECATION")
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }

        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }

        fun setCategory(category: String?) = apply { builder.setCategory(category) }

        fun addAction(icon: Int, title: CharSequence?, intent: PendingIntent?) = apply {
            builder.addAction(
                Notification.Action.Builder(Icon.createWithResource(context, icon), title, intent).build(),
            )
        }

        fun build(): Notification = builder.build()
    }
}
