/*
 * Walks the launch path by hand without asserting anything. It builds the launcher activity from a
 * launcher intent, takes the intent that activity starts and feeds it to the shell. Along the way
 * it prints each class and the WebView's last URL.
 */
package club.taltara.app

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in its host, as the launcher would: not a test (Surefire's default run skips it).
 * Run it with `mvn test -Dtest=LaunchRunner`.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchRunner {
    @Test
    fun launch() {
        val app = Shell.app
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app, MainActivity::class.java.name)
        val main = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        // If the launcher started nothing, this is null and the component lookup below throws.
        val next = shadowOf(main).nextStartedActivity
        println("application: ${app.javaClass.name}")
        println("launcher finished: ${main.isFinishing}, hands off to ${next.component?.className}")
        val shell = Shell.start(next).get()
        println("running: ${shell.javaClass.name}")
        println("WebView loaded: ${shell.webView().lastUrl}")
    }
}
