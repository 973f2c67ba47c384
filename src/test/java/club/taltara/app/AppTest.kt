/*
 * Robolectric tests of start-up: the launcher activity hands notification extras to the web shell
 * and finishes, the shell loads the site behind a delayed loading overlay that turns into a
 * failure message, and the application creates its notification channel. Every result is read
 * through Robolectric shadows and the Shell helpers, so nothing touches a real network or device.
 */
package club.taltara.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import club.taltara.app.Shell.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1, 2 and 14: launch, the shell opening the site, the channel at start. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun launcherForwardsPushExtrasAndFinishes() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app, MainActivity::class.java.name)
            .putExtra("push_url", "/a").putExtra("url", "/b")
            .putExtra("mid", "m1").putExtra("google.message_id", "g1")
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val main = controller.get()
        // The extras are renamed on the way: push_url is preferred over url (so /a wins over /b),
        // mid becomes push_mid and google.message_id becomes push_id.
        val shell = shadowOf(main).nextStartedActivity
        assertEquals(FallbackWebActivity::class.java.name, shell.component?.className)
        assertEquals("/a", shell.getStringExtra("push_url"))
        assertEquals("m1", shell.getStringExtra("push_mid"))
        assertEquals("g1", shell.getStringExtra("push_id"))
        assertTrue(main.isFinishing)

        // A later intent with only a message id and no url starts nothing, while one with a url is
        // forwarded again.
        controller.newIntent(Intent().putExtra("mid", "m2"))
        assertNull(shadowOf(main).nextStartedActivity)
        controller.newIntent(Intent().putExtra("url", "/c"))
        assertEquals("/c", shadowOf(main).nextStartedActivity.getStringExtra("push_url"))
    }

    @Test
    fun shellLoadsSiteWithOverlayAndTimeout() {
        val shell = Shell.start().get()
        assertEquals(MainActivity.WEB_URL, shell.webView().lastUrl)
        val cacheVersion = app.getSharedPreferences("web_cache", Context.MODE_PRIVATE).getLong("cache_version", 0)
        assertEquals(1L, cacheVersion)

        // There is no overlay at first. It shows once 200 ms have passed, and after 15 more
        // seconds with no page it gives way to the failure text.
        assertFalse(shell.shows(shell.getString(R.string.loading)))
        Shell.idle(200)
        assertTrue(shell.shows(shell.getString(R.string.loading)))
        Shell.idle(15_000)
        assertFalse(shell.shows(shell.getString(R.string.loading)))
        assertTrue(shell.shows(shell.getString(R.string.load_failed)))
    }

    @Test
    fun applicationCreatesMessagesChannel() {
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("messages")
        assertEquals("Messages", channel.name)
        assertEquals("Sublimic", app.getString(R.string.app_name))
    }
}
