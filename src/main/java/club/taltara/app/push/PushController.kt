/*
 * Keeps the web page told of the notification permission status and the FCM token, and acts on the
 * page's Bridge calls. State changes end in publish, which injects a JSON payload into the page,
 * but only while the WebView shows a site URL. Tokens come from fetchToken or from the companion's
 * refresh through the weakly held active controller. The token and a one-time "requested" flag
 * persist in shared preferences.
 */
package club.taltara.app.push

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessaging

import java.lang.ref.WeakReference

/**
 * Coordinates the notification permission and the FCM registration token with the web app
 * through a JavaScript bridge.
 */
class PushController(
    private val activity: Activity,
    private val router: PushRouter,
) {
    private val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private var webView: WebView? = null
    /**
     * Starts from the cached token so publish can report it before any fetch completes.
     */
    private var token: String? = prefs.getString(KEY_TOKEN, null)
    /**
     * When set, publish reports this instead of the live status; only publishFetchFailure sets it
     * (to ERROR), and the other state changes clear it.
     */
    private var overrideStatus: String? = null
    /**
     * True while the system dialog is open, so currentStatus does not yet count the request as
     * answered.
     */
    private var requesting = false
    private var fetching = false
    /**
     * Bumped by each onToken, while fetchToken keeps a snapshot. Say a fetch starts at 0 and
     * onToken then raises it to 1. When the fetch finishes, 0 != 1, so its token is dropped,
     * though publish still runs.
     */
    private var tokenGeneration = 0

    init {
        // Each new controller replaces the previous one as the target of refresh; release clears
        // it only for the same instance.
        active = WeakReference(this)
        PushChannel.ensure(activity)
    }

    val bridge = Bridge()

    fun attach(view: WebView) {
        webView = view
    }

    fun detach(view: WebView) {
        // The identity check stops an old view's detach from clearing a newer attached view.
        if (webView === view) webView = null
    }

    fun onToken(value: String) {
        if (value.isBlank()) return
        // refresh can call this from the messaging service's thread, so the state changes run on
        // the UI thread together with fetch completions.
        activity.runOnUiThread {
            tokenGeneration++
            token = value
            overrideStatus = null
            cacheToken(activity, value)
            publish()
        }
    }

    fun requestPermission() {
        // If notifications are already allowed, it records the request, publishes, and makes sure
        // a token is fetched.
        if (notificationsAllowed()) {
            markRequested()
            overrideStatus = null
            publish()
            refreshTokenIfNeeded()
            return
        }
        // Before Android 13, and after one recorded request, no dialog is requested; the page just
        // receives the current status.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || hasRequested()) {
            overrideStatus = null
            publish()
            return
        }

        // The flag is stored before the dialog opens, and requesting stays true until
        // onPermissionResult.
        markRequested()
        requesting = true
        activity.requestPermissions(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            REQUEST_CODE,
        )
    }

    fun onPermissionResult() {
        requesting = false
        overrideStatus = null
        publish()
        if (currentStatus() == PushStatus.AUTHORIZED) refreshTokenIfNeeded()
    }

    fun getToken() {
        // Re-read the OS state so a change in the system notification settings is
        // reported right away.
        overrideStatus = null
        publish()
        if (currentStatus() != PushStatus.AUTHORIZED) return
        refreshTokenIfNeeded()
    }

    fun openSettings() {
        // Fall back to the app details screen when the notification settings screen
        // cannot be opened.
        val intent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
            } else {
                appDetailsIntent()
            }
        try {
            activity.startActivity(intent)
        } catch (_: Exception) {
            try { activity.startActivity(appDetailsIntent()) } catch (_: Exception) {}
        }
    }

    fun publish() {
        // publish may be called off the main thread, and WebView calls must run on it, so the call
        // is re-posted there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread { publish() }
            return
        }
        val view = webView ?: return
        val url = runCatching { view.url }.getOrNull() ?: return
        // Nothing is sent unless the page is on a URL the router accepts as the site.
        if (!router.isSiteUrl(url)) return
        val status = overrideStatus ?: currentStatus()
        val payload = pushTokenPayload(status, token)
        runCatching { view.evaluateJavascript(tokenCallbackScript(payload), null) }
    }

    private fun refreshTokenIfNeeded() {
        // A fetch already in flight publishes its own result.
        if (fetching) return
        fetchToken()
    }

    private fun fetchToken() {
        if (fetching) return
        fetching = true
        val generation = tokenGeneration
        // Any exception while starting the request is treated as a failed fetch.
        val task = runCatching { FirebaseMessaging.getInstance().token }.getOrElse {
            fetching = false
            publishFetchFailure()
            return
        }
        task.addOnCompleteListener { finished ->
            val latest = if (finished.isSuccessful) finished.result else null
            activity.runOnUiThread {
                fetching = false
                // A failed task and a blank token both count as a failure.
                if (latest.isNullOrBlank()) {
                    publishFetchFailure()
                    return@runOnUiThread
                }
                // Never let an older fetch overwrite a token delivered later through onToken.
                if (generation == tokenGeneration) {
                    token = latest
                    overrideStatus = null
                    cacheToken(activity, latest)
                }
                publish()
            }
        }
    }

    private fun publishFetchFailure() {
        // Keep a known token across a failed fetch; report an error only when none is cached.
        if (token == null) overrideStatus = PushStatus.ERROR
        publish()
    }

    private fun currentStatus(): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return if (notificationsAllowed()) PushStatus.AUTHORIZED else PushStatus.DENIED
        }
        // From Android 13 on, the result also depends on the runtime grant and on a finished
        // request; the last argument stays false while the dialog is open.
        return PushPermission.status(
            permissionGranted(),
            notificationsAllowed(),
            hasRequested() && !requesting,
        )
    }

    private fun permissionGranted(): Boolean =
        ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED

    private fun notificationsAllowed(): Boolean =
        try {
            NotificationManagerCompat.from(activity).areNotificationsEnabled()
        } catch (_: Exception) {
            // If the compat check throws, Android 13 and later fall back to the runtime grant and
            // older versions assume notifications are allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permissionGranted()
            else true
        }

    private fun hasRequested(): Boolean = prefs.getBoolean(KEY_REQUESTED, false)

    private fun markRequested() {
        if (!hasRequested()) prefs.edit().putBoolean(KEY_REQUESTED, true).apply()
    }

    private fun siteVisible(): Boolean {
        val url = runCatching { webView?.url }.getOrNull() ?: return false
        return router.isSiteUrl(url)
    }

    private fun appDetailsIntent(): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.fromParts("package", activity.packageName, null))

    /**
     * JavascriptInterface methods run on a WebView background thread, so each one posts to the UI
     * thread and acts only while a site URL is shown.
     */
    inner class Bridge {
        @JavascriptInterface
        fun requestPermission() {
            activity.runOnUiThread { if (siteVisible()) this@PushController.requestPermission() }
        }

        @JavascriptInterface
        fun getToken() {
            activity.runOnUiThread { if (siteVisible()) this@PushController.getToken() }
        }

        @JavascriptInterface
        fun openSettings() {
            activity.runOnUiThread { if (siteVisible()) this@PushController.openSettings() }
        }

        @JavascriptInterface
        fun setBadge(@Suppress("UNUSED_PARAMETER") count: Int) {
            // Launcher badges are not supported.
        }
    }

    companion object {
        const val REQUEST_CODE = 2001
        const val PREFS = "push_state"
        const val KEY_TOKEN = "fcm_token"
        const val KEY_REQUESTED = "permission_requested"

        // Weak reference to the current controller so token refreshes from the service
        // can reach it without retaining the Activity.
        private var active: WeakReference<PushController>? = null

        /**
         * apply returns before the write reaches disk; the controller already holds the value in
         * memory.
         */
        fun cacheToken(context: Context, value: String) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_TOKEN, value)
                .apply()
        }

        /**
         * commit writes synchronously, so the token is stored before refresh passes it on.
         */
        fun persistToken(context: Context, value: String) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_TOKEN, value)
                .commit()
        }

        fun refresh(context: Context, value: String) {
            if (value.isBlank()) return
            persistToken(context, value)
            // With no live controller, the token waits in preferences and is read when the next
            // controller is built.
            active?.get()?.onToken(value)
        }

        fun release(controller: PushController) {
            if (active?.get() === controller) active = null
        }
    }
}
