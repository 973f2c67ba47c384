package club.taltara.app

import android.app.Application

import club.taltara.app.push.PushChannel

// Registers the notification channel when the application starts.
class SublimicApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Created at process start so the channel exists before the service posts anything.
        PushChannel.ensure(this)
    }
}
