// Stand-in for Firebase Cloud Messaging's RemoteMessage: the data map, the message id and the
// notification block's title and body, built by whoever delivers the message.
package com.google.firebase.messaging

class RemoteMessage(
    val data: Map<String, String> = emptyMap(),
    val messageId: String? = null,
    val notification: Notification? = null,
) {
    /**
     * Only title and body, unlike Firebase's.
     */
    class Notification(val title: String?, val body: String?)
}
