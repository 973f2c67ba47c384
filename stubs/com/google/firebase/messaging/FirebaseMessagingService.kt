// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: FCM delivers tokens and
// messages through Google Play services, which no machine here has. Only the members the app
// overrides; whoever delivers a message or a token calls them directly.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    /**
     * Only direct calls reach these, unlike Firebase's intent dispatch.
     */
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
