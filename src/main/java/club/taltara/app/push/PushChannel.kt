/*
 * Creates the one notification channel on Android 8.0 and later. It does nothing when the system
 * service is missing or the channel already exists.
 */
package club.taltara.app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import club.taltara.app.R

// Single channel for all notifications.
object PushChannel {
    const val ID = "messages"

    fun ensure(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left as it is, so repeat calls from the application and from each
        // controller do no further work.
        if (manager.getNotificationChannel(ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(
                ID,
                context.getString(R.string.push_channel_messages),
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
    }
}
