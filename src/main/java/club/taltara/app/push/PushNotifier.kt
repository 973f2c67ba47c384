package club.taltara.app.push

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import club.taltara.app.FallbackWebActivity
import club.taltara.app.R

/**
 * Shows relayed pushes as Android notifications.
 *
 * Posting happens synchronously on the calling thread; nothing here is
 * dispatched to a background coroutine. Messages carrying the same id within
 * the dedupe window are posted only once.
 */
object PushNotifier {

    private const val CAPACITY = 64
    /**
     * Ten minutes: 10 * 60 * 1000 = 600000 ms.
     */
    private const val DEDUPE_WINDOW_MS = 10 * 60 * 1000L

    /**
     * One instance for the whole process, so the dedupe spans calls. RecentKeys synchronizes
     * accept, so all threads share one set of keys.
     */
    private val posted = RecentKeys(capacity = CAPACITY, windowMs = DEDUPE_WINDOW_MS)

    /**
     * Posts the system notification for a relayed push. No-op if this message
     * id was already posted recently. A blank [title] falls back to the app name.
     */
    fun notify(router: PushRouter, context: Context, title: String?, body: String?, raw: PushClick.Raw) {
        // mid takes precedence over id. A blank key skips dedupe, so such messages are posted
        // every time.
        val key = (raw.mid ?: raw.id)?.trim().orEmpty()
        // The key is recorded before posting. If a later step fails, a re-delivery within the
        // window is still dropped.
        if (key.isNotEmpty() && !posted.accept(key)) return

        PushChannel.ensure(context)
        val text = body?.trim().orEmpty()
        val heading = title?.trim().orEmpty().ifEmpty { context.getString(R.string.app_name) }

        val target = PushClick.resolve(router, raw)
        // Stable id per message so a re-delivery replaces rather than stacks.
        val notificationId = key.ifEmpty { target?.url.orEmpty() }.hashCode()

        // The request code is the notification id because PendingIntent matching ignores extras;
        // distinct codes keep each message's extras. FLAG_UPDATE_CURRENT refreshes them on
        // re-delivery. Messages with neither key nor target share one id, so each replaces the
        // last.
        val pending = try {
            PendingIntent.getActivity(
                context,
                notificationId,
                clickIntent(context, target, key),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } catch (e: Exception) {
            // Without a click intent nothing is shown.
            null
        } ?: return

        // On O+ this channel id must name an existing channel or the notification is not shown.
        val notification = NotificationCompat.Builder(context, PushChannel.ID)
            .setSmallIcon(R.drawable.ic_stat_push)
            .setContentTitle(heading)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(pending)
            // O+ takes the priority from the channel; pre-O carries it on the notification.
            .setPriority(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                NotificationCompat.PRIORITY_DEFAULT else NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .build()

        try {
            NotificationManagerCompat.from(context).notify(notificationId, notification)
        } catch (e: Exception) {
            // Posting can fail (e.g. permission revoked); the notification is dropped.
        }
    }

    private fun clickIntent(context: Context, target: PushClick.Target?, messageKey: String): Intent {
        val intent = Intent(context, FallbackWebActivity::class.java).apply {
            // NEW_TASK because the context need not be an activity. CLEAR_TOP drops activities
            // above an existing FallbackWebActivity instead of stacking another.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        if (target != null) {
            intent.putExtra(PushClick.EXTRA_URL, target.url)
            intent.putExtra(PushClick.EXTRA_ID, target.identifier)
        }
        if (messageKey.isNotEmpty()) intent.putExtra(PushClick.EXTRA_MID, messageKey)
        return intent
    }
}
