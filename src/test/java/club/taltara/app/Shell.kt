/*
 * Helpers that play the device's part around the app's WebView shell, all through Robolectric
 * shadows. They start the shell activity, advance the main looper's clock and build main-frame
 * requests. They also search the view tree for the WebView or a text, and replay WebViewClient
 * callbacks and JavaScript interface calls. Tests use them in order: start the shell, fire
 * callbacks with pageUp or client(), then idle so that posted work runs.
 */
package club.taltara.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.core.content.FileProvider
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Test helpers: starts the shell and plays the WebView's part, as the device would. */
object Shell {
    val app get() = RuntimeEnvironment.getApplication()

    /**
     * Defaults to an explicit intent for the shell. setup() drives the activity through create,
     * start and resume before returning.
     */
    fun start(intent: Intent = Intent(app, FallbackWebActivity::class.java)): ActivityController<FallbackWebActivity> =
        Robolectric.buildActivity(FallbackWebActivity::class.java, intent).setup()

    /**
     * Runs the main-looper tasks that fall due within ms of paused clock time. With 0 it runs only
     * what is already due.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Always a main-frame GET with a gesture and no headers, as a top-level navigation would be.
     */
    fun request(url: String): WebResourceRequest = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** androidx.core's FileProvider keeps its roots for the whole class; each test has a new data dir. */
    fun clearFileProviderCache() {
        // Reads the private static sCache map by reflection. Clearing it makes the next URI lookup
        // build its roots from the current test's directories.
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as MutableMap<*, *>).clear()
    }
}

fun Activity.webView(): WebView = find(window.decorView) { it is WebView } as WebView

/** Whether a view showing [text] is on screen. */
fun Activity.shows(text: String): Boolean =
    find(window.decorView) { it is TextView && it.text.toString() == text }?.isShown == true

/** Taps the button labelled [text]. */
fun Activity.tap(text: String) {
    find(window.decorView) { it is TextView && it.text.toString() == text }!!.performClick()
}

/**
 * Depth-first and pre-order: a group is checked before its children, and the first match wins.
 * Returns null when nothing in the tree matches.
 */
private fun find(view: View, match: (View) -> Boolean): View? = when {
    match(view) -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), match) }
    else -> null
}

val WebView.lastUrl: String? get() = shadowOf(this).lastLoadedUrl

/** The app's WebViewClient, for playing the WebView's callbacks. */
fun WebView.client() = shadowOf(this).webViewClient

/** The page at [url] comes up, as the WebView reports it. */
fun WebView.pageUp(url: String = MainActivity.WEB_URL) {
    val client = client()
    // Replays the callbacks in the order a real load reports them: started, committed visible,
    // finished.
    client.onPageStarted(this, url, null)
    client.onPageCommitVisible(this, url)
    client.onPageFinished(this, url)
}

/** Calls a JS interface method as the page would. */
fun WebView.bridge(name: String, method: String, vararg args: Any?): Any? {
    val target = shadowOf(this).getJavascriptInterface(name)
    // Takes the first public method with that name, ignoring overloads and argument types.
    val call = target.javaClass.methods.first { it.name == method }.apply { isAccessible = true }
    return call.invoke(target, *args)
}
