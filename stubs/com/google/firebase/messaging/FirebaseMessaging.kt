// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: no Google server can register this
// install here, so the registration token is a random one, made once and kept in the app's
// preferences, handed out through the real play-services-tasks Task.
package com.google.firebase.messaging

import android.app.Application
import android.content.Context

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import java.util.UUID

class FirebaseMessaging private constructor() {
    /**
     * Always an already-completed task holding a random id kept in preferences, unlike Firebase,
     * which fetches the token from FCM.
     */
    val token: Task<String>
        get() = Tasks.forResult(installToken())

    private fun installToken(): String = synchronized(this) {
        val application = Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication").invoke(null) as Application
        val prefs = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_TOKEN, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_TOKEN, it).commit()
        }
    }

    companion object {
        private const val PREFS = "firebase_messaging_stand_in"
        private const val KEY_TOKEN = "token"
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
