/*
 * Stand-in for androidx.core's NotificationCompat, which no registry here serves: the members
 * Notifier calls, handed on to android.app.Notification.Builder.
 */
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

object NotificationCompat {
    const val VISIBILITY_PRIVATE = Notification.VISIBILITY_PRIVATE
    @Suppress("DEPRECATION")
    const val PRIORITY_HIGH = Notification.PRIORITY_HIGH
    @Suppress("DEPRECATION")
    const val PRIORITY_MAX = Notification.PRIORITY_MAX
    const val CATEGORY_CALL = Notification.CATEGORY_CALL

    /**
     * Wraps Notification.Builder(context, channelId), which exists only from API 26, whereas
     * androidx's Builder also runs on older versions, where it ignores the channel.
     */
    class Builder(context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setColor(argb: Int) = apply { builder.setColor(argb) }
        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        @Suppress("DEPRECATION")
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }
        fun setVisibility(visibility: Int) = apply { builder.setVisibility(visibility) }
        fun setPublicVersion(notification: Notification) = apply { builder.setPublicVersion(notification) }
        fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }
        fun setContentIntent(intent: PendingIntent) = apply { builder.setContentIntent(intent) }
        fun setStyle(style: BigTextStyle) = apply { builder.setStyle(style.style) }
        fun setCategory(category: String) = apply { builder.setCategory(category) }
        fun setFullScreenIntent(intent: PendingIntent, highPriority: Boolean) =
            apply { builder.setFullScreenIntent(intent, highPriority) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
        fun setTimeoutAfter(durationMs: Long) = apply { builder.setTimeoutAfter(durationMs) }
        fun build(): Notification = builder.build()
    }

    class BigTextStyle {
        internal val style = Notification.BigTextStyle()

        fun bigText(text: CharSequence?) = apply { style.bigText(text) }
    }
}
