package club.taltara.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle

import club.taltara.app.push.PushClick

/**
 * Launcher that forwards to FallbackWebActivity, passing along any push click extras.
 */
class MainActivity : Activity() {

    companion object {
        const val WEB_URL = "https://app.sample-site.example"
        const val WEB_HOST = "app.sample-site.example"
    }

    override fun attachBaseContext(newBase: Context) {
        // Reset the Android font multiplier for this shell without changing the user's
        // system locale, density or other configuration fields.
        val configuration = Configuration(newBase.resources.configuration)
        configuration.fontScale = 1f
        super.attachBaseContext(newBase.createConfigurationContext(configuration))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Immediately forward to the WebView shell carrying any push extras.
        startActivity(shellIntent(intent))
        // Finishing removes this launcher from the back stack, so Back from the shell does not
        // return to it.
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() in step with the newest delivery.
        setIntent(intent)
        // Only a payload that navigates should reach the WebView.
        if (!carriesPushTarget(intent)) {
            return
        }
        startActivity(shellIntent(intent))
    }

    /**
     * The push_ keys win over the plain FCM keys. With both "push_url" and "url" present,
     * "push_url" is copied. A null source or one without extras gives a bare intent.
     */
    private fun shellIntent(source: Intent?): Intent {
        val shell = Intent(this, FallbackWebActivity::class.java)
        val extras = source?.extras ?: return shell
        val url = extras.getString(PushClick.EXTRA_URL) ?: extras.getString(PushClick.FCM_URL)
        val mid = extras.getString(PushClick.EXTRA_MID) ?: extras.getString(PushClick.FCM_MID)
        val id = extras.getString(PushClick.EXTRA_ID) ?: extras.getString(PushClick.FCM_MESSAGE_ID)
        url?.let { shell.putExtra(PushClick.EXTRA_URL, it) }
        mid?.let { shell.putExtra(PushClick.EXTRA_MID, it) }
        id?.let { shell.putExtra(PushClick.EXTRA_ID, it) }
        return shell
    }

    /**
     * Only a URL key counts. An intent carrying just a mid or an id returns false.
     */
    private fun carriesPushTarget(source: Intent): Boolean {
        val extras = source.extras ?: return false
        return extras.containsKey(PushClick.EXTRA_URL) || extras.containsKey(PushClick.FCM_URL)
    }
}
