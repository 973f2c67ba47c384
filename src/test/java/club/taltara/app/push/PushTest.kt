/*
 * Robolectric tests of push handling end to end. The messaging service posts notifications whose
 * tap intents open the shell, and the shell loads the tapped target. They also cover the launcher
 * passing FCM data on, the token reaching the site page by script, and the permission request and
 * settings screen. Messages and tokens arrive by calling the service's hooks directly. Results are
 * read from the notification manager's shadow, the WebView and the push_state preferences.
 */
package club.taltara.app.push

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import club.taltara.app.FallbackWebActivity
import club.taltara.app.MainActivity
import club.taltara.app.MainActivity.Companion.WEB_URL
import club.taltara.app.R
import club.taltara.app.Shell
import club.taltara.app.Shell.app
import club.taltara.app.bridge
import club.taltara.app.client
import club.taltara.app.lastUrl
import club.taltara.app.pageUp
import club.taltara.app.webView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 9 to 13: notifications, tap targets, token, permission and settings. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Built on first use with setupService, so each test instance has its own started service.
     */
    private val service by lazy { Robolectric.setupService(PushMessagingService::class.java) }

    /**
     * Delivers a data message with url and mid, the FCM id g-mid and a title. Returns the saved
     * intent behind the posted notification's tap.
     */
    private fun deliver(mid: String, url: String, title: String? = "Hello"): Intent {
        service.onMessageReceived(RemoteMessage(mapOf("url" to url, "mid" to mid), "g-$mid", RemoteMessage.Notification(title, "Body")))
        return shadowOf(posted(mid).contentIntent).savedIntent
    }

    /**
     * single fails unless exactly one notification carries this push_mid.
     */
    private fun posted(mid: String) =
        notifications.allNotifications.single { shadowOf(it.contentIntent).savedIntent.getStringExtra("push_mid") == mid }

    /**
     * The exact script the shell should evaluate. It calls window.DkPushOnToken only if the page
     * defines it, passing the JSON payload as an escaped string. The token field is included only
     * when a token is given.
     */
    private fun script(status: String, token: String? = null) =
        "if (typeof window.DkPushOnToken === 'function') { window.DkPushOnToken(\"{\\\"status\\\":\\\"$status\\\"" +
            (token?.let { ",\\\"token\\\":\\\"$it\\\"" } ?: "") + ",\\\"platform\\\":\\\"android\\\"}\"); }"

    private fun storedToken() = app.getSharedPreferences("push_state", Context.MODE_PRIVATE).getString("fcm_token", null)

    @Test
    fun messageShowsOneNotificationOnce() {
        val tap = deliver("m-9", "/news/9")
        val shown = notifications.allNotifications.single()
        assertEquals("messages", shown.channelId)
        assertEquals(R.drawable.ic_stat_push, shown.smallIcon.resId)
        assertEquals("Hello", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Body", shown.extras.getString(Notification.EXTRA_TEXT))
        // The tap opens the shell with the url resolved against the site. The mid fills both
        // push_id and push_mid; the g- FCM id is not used.
        assertEquals(FallbackWebActivity::class.java.name, tap.component?.className)
        assertEquals("$WEB_URL/news/9", tap.getStringExtra("push_url"))
        assertEquals("m-9", tap.getStringExtra("push_id"))
        assertEquals("m-9", tap.getStringExtra("push_mid"))

        // The same mid again posts nothing new, so the first title stays. A blank title falls back
        // to the app name.
        deliver("m-9", "/news/9", "Again")
        assertEquals("Hello", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
        deliver("m-10", "/news/10", " ")
        assertEquals("Sublimic", posted("m-10").extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun tapOpensTargetOnceAndOnlyOnSite() {
        val controller = Shell.start(deliver("m-11", "/news/11"))
        val view = controller.get().webView()
        assertEquals("$WEB_URL/news/11", view.lastUrl)
        view.pageUp("$WEB_URL/news/11")

        // A tap while the shell runs loads its target, but the same intent again does not, and an
        // off-site URL is ignored. While a page is loading, a new target waits until that page
        // commits visible.
        val running = deliver("m-12", "/news/12")
        controller.newIntent(Intent(running))
        assertEquals("$WEB_URL/news/12", view.lastUrl)
        view.pageUp("$WEB_URL/news/12")
        view.loadUrl("$WEB_URL/elsewhere")
        controller.newIntent(Intent(running))
        assertEquals("$WEB_URL/elsewhere", view.lastUrl)
        controller.newIntent(Intent().putExtra("push_url", "https://other.example/x"))
        assertEquals("$WEB_URL/elsewhere", view.lastUrl)

        view.client().onPageStarted(view, "$WEB_URL/elsewhere", null)
        controller.newIntent(Intent().putExtra("push_url", "/later"))
        assertEquals("$WEB_URL/elsewhere", view.lastUrl) // waits while the page loads
        view.client().onPageCommitVisible(view, "$WEB_URL/elsewhere")
        assertEquals("$WEB_URL/later", view.lastUrl)
    }

    @Test
    fun launcherWithFcmDataOpensTarget() {
        // Launcher extras carrying FCM data reach the shell and become its first URL.
        val launch = Intent(app, MainActivity::class.java)
            .putExtra("url", "/promo").putExtra("mid", "m-13").putExtra("google.message_id", "g-13")
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val shell = Shell.start(shadowOf(main).nextStartedActivity).get()
        assertEquals("$WEB_URL/promo", shell.webView().lastUrl)
    }

    @Test
    fun tokenReachesSitePageOnly() {
        // With the permission granted, the token stored once the site page is up is passed to the
        // page as authorized.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val view = Shell.start().get().webView()
        view.pageUp()
        Shell.idle()
        val token = storedToken()
        assertNotNull(token)
        assertEquals(script("authorized", token), shadowOf(view).lastEvaluatedJavascript)

        // A rotated token replaces the stored one and is pushed to the page after the looper runs.
        service.onNewToken("rotated")
        Shell.idle()
        assertEquals("rotated", storedToken())
        assertEquals(script("authorized", "rotated"), shadowOf(view).lastEvaluatedJavascript)

        // Once the WebView is off the site, no token script is evaluated, so the marker stays
        // last.
        view.loadUrl("https://other.example/")
        view.evaluateJavascript("marker", null)
        service.onNewToken("rotated-again")
        Shell.idle()
        assertEquals("marker", shadowOf(view).lastEvaluatedJavascript)
    }

    /** The shell on the site as on a fresh install, where notifications are off until granted. */
    private fun freshInstallShell(): FallbackWebActivity {
        notifications.setNotificationsEnabled(false)
        return Shell.start().get().apply { webView().pageUp() }
    }

    @Test
    fun permissionAskedOnceAndGrantReported() {
        val shell = freshInstallShell()
        val view = shell.webView()
        assertEquals(script("notDetermined"), shadowOf(view).lastEvaluatedJavascript)

        // The bridge asks for POST_NOTIFICATIONS only once, and a second call leaves the same
        // request object in place.
        view.bridge("DkPush", "requestPermission")
        val asked = shadowOf(shell).lastRequestedPermission
        assertEquals(PushController.REQUEST_CODE, asked.requestCode)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        view.bridge("DkPush", "requestPermission")
        assertSame(asked, shadowOf(shell).lastRequestedPermission)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        notifications.setNotificationsEnabled(true)
        // After granting, re-enabling and delivering the result, idling reports authorized with
        // the stored token.
        shell.onRequestPermissionsResult(2001, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        Shell.idle()
        assertEquals(script("authorized", storedToken()), shadowOf(view).lastEvaluatedJavascript)
    }

    @Test
    fun deniedPermissionReportedAsDenied() {
        val shell = freshInstallShell()
        val view = shell.webView()
        view.bridge("DkPush", "requestPermission")
        val asked = shadowOf(shell).lastRequestedPermission
        // A denied result is reported without a token and needs no idling.
        shell.onRequestPermissionsResult(2001, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(script("denied"), shadowOf(view).lastEvaluatedJavascript)
    }

    @Test
    fun openSettingsShowsAppNotificationSettings() {
        val shell = Shell.start().get()
        // openSettings starts the system's notification settings screen for this app's package.
        shell.webView().apply { pageUp() }.bridge("DkPush", "openSettings")
        val settings = shadowOf(shell).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }
}
