/*
 * Stand-in for androidx.core's NotificationManagerCompat, which no registry here serves: the
 * members Notifier calls, handed on to android.app.NotificationManager.
 */
package androidx.core.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context

class NotificationManagerCompat private constructor(private val manager: NotificationManager) {

    fun areNotificationsEnabled(): Boolean = manager.areNotificationsEnabled()

    fun notify(tag: String?, id: Int, notification: Notification) = manager.notify(tag, id, notification)

    fun cancel(tag: String?, id: Int) = manager.cancel(tag, id)

    fun cancelAll() = manager.cancelAll()

    companion object {
        fun from(context: Context) =
            NotificationManagerCompat(context.getSystemService(NotificationManager::class.java))
    }
}
