/*
 * Creates notification channels and posts, replaces and cancels this app's notifications. A
 * channel must be created with createChannel or createCallChannel before show or showCall uses its
 * id. Each notification is keyed by its tag with id 0, so cancel(tag) removes whatever show or
 * showCall posted under that tag. Both posting paths return silently when notifications are
 * disabled or the permission is missing. They set a private visibility with a title-only public
 * version for the lock screen, and open the app's launch activity when tapped.
 */
package expo.modules.chattiosecurity

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object Notifier {

    /**
     * Canale ad alta importanza con vibrazione e suono di notifica di sistema:
     * le impostazioni di un canale non cambiano dopo la prima creazione. La
     * visibilità reale del contenuto la decide ogni notifica.
     */
    fun createChannel(
        context: Context,
        id: String,
        name: String,
        description: String?,
        vibration: List<Double>?
    ) {
        // Channels exist only from API 26; below that, the builder's priority governs how the
        // notification appears.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH).apply {
            description?.let { this.description = it }
            enableVibration(true)
            vibration?.takeIf { it.isNotEmpty() }?.let {
                // A leading 0 means no delay before the first buzz. The input [300, 200, 300]
                // becomes [0, 300, 200, 300]: buzz 300 ms, pause 200 ms, buzz 300 ms. Fractions
                // are truncated, so 250.7 becomes 250.
                vibrationPattern = longArrayOf(0L) + it.map(Double::toLong).toLongArray()
            }
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
            )
            lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
        }
        val manager = context.getSystemService(NotificationManager::class.java)
        // Calling this again with the same id updates only the name and description of the
        // existing channel.
        manager.createNotificationChannel(channel)
    }

    /**
     * Mostra la notifica identificata da tag, sostituendo quella precedente
     * con lo stesso tag.
     */
    fun show(
        context: Context,
        tag: String,
        channel: String,
        title: String,
        body: String,
        bigText: Boolean
    ) {
        val manager = NotificationManagerCompat.from(context)
        // Con le notifiche disabilitate non si mostra nulla.
        if (!manager.areNotificationsEnabled()) return

        // This can be null; the notification is then posted without a tap action.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // These flags bring the existing task's activity forward instead of stacking a new
        // instance.
        launchIntent?.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
            Intent.FLAG_ACTIVITY_SINGLE_TOP
        val contentIntent = launchIntent?.let {
            // The tag's hash is the request code, so each tag keeps its own PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes it when the same tag is shown again.
            PendingIntent.getActivity(
                context, tag.hashCode(), it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        // On API 26+ the channel id must name an existing channel, or the notification is not
        // shown.
        val builder = NotificationCompat.Builder(context, channel)
            // Obbligatoria: senza icona piccola la notifica non viene mostrata.
            .setSmallIcon(R.drawable.ic_stat_dranelia)
            .setColor(0xFF14B8A6.toInt())
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            // Versione per la schermata di blocco: solo il nome dell'app,
            // nessun contenuto.
            .setPublicVersion(
                NotificationCompat.Builder(context, channel)
                    .setSmallIcon(R.drawable.ic_stat_dranelia)
                    .setContentTitle("Dranelia")
                    .build()
            )
            .setAutoCancel(true)
        contentIntent?.let(builder::setContentIntent)
        // With bigText, the full body is visible when the notification is expanded, instead of one
        // truncated line.
        if (bigText) {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(body))
        }

        // notify lancia SecurityException se POST_NOTIFICATIONS non è concessa.
        try {
            // The tag with id 0 is the key that replaces an earlier notification and that cancel
            // uses.
            manager.notify(tag, 0, builder.build())
        } catch (_: SecurityException) {
        }
    }

    /** Canale chiamate: importanza alta, suoneria e vibrazione dedicate
     *  (un canale è immutabile dopo la prima creazione). */
    fun createCallChannel(context: Context, id: String, name: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Chiamate e videochiamate in arrivo"
            enableVibration(true)
            // Zero delay, then 800 ms buzzes separated by 1200 ms pauses, three times.
            vibrationPattern = longArrayOf(0L, 800L, 1200L, 800L, 1200L, 800L)
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
        }
        context.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(channel)
    }

    /**
     * Notifica di chiamata ONGOING: resta finché non viene annullata
     * (o scade).
     * - Full-screen intent = squillo sopra il lockscreen.
     * - Versione pubblica col solo nome dell'app, come le altre notifiche.
     */
    fun showCall(context: Context, tag: String, channel: String, title: String, body: String) {
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) return

        // Without a launch intent there is nothing to show full-screen, so the call notification
        // is skipped entirely.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: return
        launchIntent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
            Intent.FLAG_ACTIVITY_SINGLE_TOP
        val activityIntent = PendingIntent.getActivity(
            context, tag.hashCode(), launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_stat_dranelia)
            .setColor(0xFF14B8A6.toInt())
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(
                NotificationCompat.Builder(context, channel)
                    .setSmallIcon(R.drawable.ic_stat_dranelia)
                    .setContentTitle("Dranelia")
                    .build()
            )
            .setContentIntent(activityIntent)
            .setFullScreenIntent(activityIntent, true)
            .setOngoing(true)
            .setAutoCancel(true)
            // Se nessuno la chiude, si annulla da sola dopo 50 secondi.
            .setTimeoutAfter(50_000L)

        try {
            manager.notify(tag, 0, builder.build())
        } catch (_: SecurityException) {
        }
    }

    fun cancel(context: Context, tag: String) {
        // The tag and id 0 match what show and showCall post.
        NotificationManagerCompat.from(context).cancel(tag, 0)
    }

    fun cancelAll(context: Context) {
        // This removes every notification the app has posted, including call notifications.
        NotificationManagerCompat.from(context).cancelAll()
    }

    /**
     * This is the same check show and showCall make before posting.
     */
    fun allowed(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()
}
