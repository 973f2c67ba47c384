/*
 * Handles FCM callbacks. A new token is stored and passed to any live PushController, and each
 * message becomes a title, body and click target for PushNotifier.
 */
package club.taltara.app.push

import club.taltara.app.MainActivity

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

// Forwards rotated FCM tokens to the web bridge and hands incoming messages to PushNotifier.
class PushMessagingService : FirebaseMessagingService() {
    private val router by lazy { PushRouter(MainActivity.WEB_URL) }

    override fun onNewToken(token: String) {
        PushController.refresh(this, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Bridge values are null here, so the click target comes only from the data payload, with
        // RemoteMessage.messageId preferred for the id.
        val raw = PushClick.fromValues(
            bridgeUrl = null,
            bridgeMid = null,
            id = null,
            fcmUrl = data[PushClick.FCM_URL],
            fcmMid = data[PushClick.FCM_MID],
            fcmMessageId = message.messageId ?: data[PushClick.FCM_MESSAGE_ID],
        )
        val title = message.notification?.title ?: data["title"]
        val body = message.notification?.body ?: data["body"]
        PushNotifier.notify(router, this, title, body, raw)
    }
}
