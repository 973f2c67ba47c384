/*
 * Robolectric tests of the web shell's own behaviour. They cover the error overlay and retry,
 * which links stay in the WebView, and recovery after returning from another app or losing the
 * renderer. They also cover downloads, sharing through a FileProvider, and the file and camera
 * pickers. Each test starts a fresh shell and plays the WebView's side through the Shell helpers.
 * It then reads the outcome from shadows of the activity, WebView, content resolver, download
 * manager and package manager.
 */
package club.taltara.app

import android.app.Activity
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import club.taltara.app.MainActivity.Companion.WEB_URL
import club.taltara.app.Shell.app
import club.taltara.app.Shell.request
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 3 to 8: error page, navigation, return recovery, downloads, sharing, pickers. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * Three bytes and their unwrapped Base64 form. They are the payload of every blob, share and
     * capture below, so written files can be compared byte for byte.
     */
    private val bytes = byteArrayOf(1, 2, 3)
    private val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)

    /**
     * Runs before each test so that share and camera URIs are built against this test's cache
     * directory.
     */
    @Before
    fun freshFileProvider() = Shell.clearFileProviderCache()

    /**
     * A host lookup failure, the network error used to raise the error overlay.
     */
    private fun networkError() = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "host lookup"
    }

    @Test
    fun errorPageRetriesAndClearsWhenPageComesUp() {
        val shell = Shell.start().get()
        val view = shell.webView()
        view.client().onReceivedError(view, request("$WEB_URL/"), networkError())
        assertTrue(shell.shows(shell.getString(R.string.load_failed)))

        // Retry reloads the site URL and hides the message. A later network error on another page
        // shows it again, and it clears once that page commits visible.
        shell.tap(shell.getString(R.string.retry))
        assertEquals(WEB_URL, view.lastUrl)
        assertFalse(shell.shows(shell.getString(R.string.load_failed)))
        view.client().onPageStarted(view, "$WEB_URL/shop", null)
        view.client().onReceivedError(view, request("$WEB_URL/shop"), networkError())
        assertTrue(shell.shows(shell.getString(R.string.load_failed)))
        view.client().onPageCommitVisible(view, "$WEB_URL/shop")
        assertFalse(shell.shows(shell.getString(R.string.load_failed)))
    }

    @Test
    fun httpErrorStaysWhenPageComesUp() {
        val shell = Shell.start().get()
        val view = shell.webView()
        val response = WebResourceResponse("text/html", "utf-8", 503, "Unavailable", emptyMap(), null)
        // An HTTP 503 behaves unlike a network error: the failure message stays even after the
        // page becomes visible.
        view.client().onReceivedHttpError(view, request(WEB_URL), response)
        view.client().onPageCommitVisible(view, WEB_URL)
        assertTrue(shell.shows(shell.getString(R.string.load_failed)))
    }

    @Test
    fun siteLinksStayOthersOpenElsewhereAndBackGoesBack() {
        val shell = Shell.start().get()
        val view = shell.webView()
        view.pageUp()
        // A false result keeps site links in the WebView. A true result means the shell took the
        // link, and it sends it out as ACTION_VIEW once the looper runs.
        assertFalse(view.client().shouldOverrideUrlLoading(view, request("$WEB_URL/shop")))
        assertTrue(view.client().shouldOverrideUrlLoading(view, request("https://other.example/x")))
        Shell.idle()
        val external = shadowOf(shell).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertEquals("https://other.example/x", external.dataString)

        // DkOpen loads site URLs in the WebView. A javascript: URL neither loads nor starts an
        // activity.
        view.bridge("DkOpen", "open", "$WEB_URL/news")
        Shell.idle()
        assertEquals("$WEB_URL/news", view.lastUrl)
        view.bridge("DkOpen", "open", "javascript:alert(1)")
        Shell.idle()
        assertEquals("$WEB_URL/news", view.lastUrl)
        assertNull(shadowOf(shell).nextStartedActivity)

        // Back steps through the WebView's history while there is any, and finishes the activity
        // once there is none.
        shadowOf(view).setCanGoBack(true)
        shell.onBackPressed()
        assertEquals(1, shadowOf(view).goBackInvocations)
        shadowOf(view).setCanGoBack(false)
        shell.onBackPressed()
        assertTrue(shell.isFinishing)
    }

    @Test
    fun returnFromAnotherAppRebuildsOnSamePageThenRecreates() {
        val controller = Shell.start()
        val shell = controller.get()
        val first = shell.webView()
        first.pageUp()
        first.loadUrl("$WEB_URL/page") // the page moves on by itself (history.pushState)
        first.client().shouldOverrideUrlLoading(first, request("https://other.example/"))
        Shell.idle()
        // After this pause and resume and the wait, the WebView is replaced. The new one loads
        // /page, the last URL the old view loaded, not the URL reported by pageUp.
        controller.pause().resume()
        Shell.idle(130 + 3_500)
        val rebuilt = shell.webView()
        assertNotSame(first, rebuilt)
        assertEquals("$WEB_URL/page", rebuilt.lastUrl)

        // Once the rebuilt view's page is up and a further 3.5 s pass, the controller holds a
        // different activity instance, so the activity was recreated.
        rebuilt.pageUp("$WEB_URL/page")
        Shell.idle(3_500)
        assertNotSame(shell, controller.get())
    }

    @Test
    fun thirdRendererRebuildGoesHome() {
        val shell = Shell.start().get()
        shell.webView().loadUrl("$WEB_URL/page")
        shell.webView().pageUp("$WEB_URL/page")
        // A crash report (didCrash true), not a renderer killed by the system.
        val detail = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // Each crash rebuilds the WebView. The first two rebuilds reload /page and the third goes
        // to the site root. Idling between crashes runs any delayed work first.
        for (expected in listOf("$WEB_URL/page", "$WEB_URL/page", WEB_URL)) {
            val view = shell.webView()
            view.client().onRenderProcessGone(view, detail)
            assertEquals(expected, shell.webView().lastUrl)
            Shell.idle(15_000)
        }
    }

    @Test
    fun downloadsGoToDownloadManagerAndBlobsToPictures() {
        val shell = Shell.start().get()
        val view = shell.webView()
        // A plain URL download becomes exactly one DownloadManager request, saved as report.pdf in
        // the Downloads directory.
        shadowOf(view).downloadListener.onDownloadStart("$WEB_URL/files/report.pdf", "ua", "", "application/pdf", 3)
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        val destination = shadowOf(manager.getRequest(0)).destination.path!!
        assertTrue(destination.endsWith("${Environment.DIRECTORY_DOWNLOADS}/report.pdf"))

        val resolver = shadowOf(shell.contentResolver)
        val saved = ByteArrayOutputStream()
        // Registers saved as the stream for the image row with id 1, so the bytes the bridge
        // writes can be read back.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), saved)
        // Even with a generic octet-stream type, the .png blob is inserted into MediaStore images
        // under the relative path checked below, and a saved toast follows.
        view.bridge("DkDownload", "saveBase64", "pic.png", "application/octet-stream", base64)
        val values = resolver.insertStatements.last().contentValues
        assertEquals("Pictures/SUBLIMIC", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertArrayEquals(bytes, saved.toByteArray())
        assertEquals(shell.getString(R.string.saved_to_album), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sharesThroughFileProviderToNamedAppOrChooser() {
        val shell = Shell.start().get()
        val view = shell.webView()
        // A made-up app registered to receive ACTION_SEND_MULTIPLE for JPEGs, so the named-target
        // path can find it.
        val gallery = ComponentName("com.example.gallery", "com.example.gallery.Share")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(gallery)
            addIntentFilterForActivity(gallery, IntentFilter(Intent.ACTION_SEND_MULTIPLE, "image/jpeg").apply {
                addCategory(Intent.CATEGORY_DEFAULT)
            })
        }
        // Names become safe file names, so a/b:c.jpg is stored as a_b_c.jpg, and the blank second
        // name gets share-1.jpg. Both files land under cache/share and are sent as FileProvider
        // content URIs to the named package.
        view.bridge("DkShare", "shareJpegsTo", "[\"a/b:c.jpg\",\"\"]", "[\"$base64\",\"$base64\"]", "com.example.gallery")
        val multiple = shadowOf(shell).nextStartedActivity
        assertEquals(Intent.ACTION_SEND_MULTIPLE, multiple.action)
        assertEquals("com.example.gallery", multiple.`package`)
        val uris = multiple.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://club.taltara.app.fileprovider/share/a_b_c.jpg", uris[0].toString())
        assertArrayEquals(bytes, File(shell.cacheDir, "share/share-1.jpg").readBytes())

        // A package that is not installed falls back to a system chooser around a single
        // ACTION_SEND, with a toast saying the target is missing.
        view.bridge("DkShare", "shareJpegsTo", "[\"one.jpg\"]", "[\"$base64\"]", "com.example.missing")
        val chooser = shadowOf(shell).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val single = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, single.action)
        assertEquals(shell.getString(R.string.share_target_missing), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emptyShareDoesNothing() {
        val shell = Shell.start().get()
        // Empty lists, or names with no matching data, start nothing and show no toast.
        shell.webView().bridge("DkShare", "shareJpegs", "[]", "[]")
        shell.webView().bridge("DkShare", "shareJpegsChooser", "[\"a.jpg\"]", "[]")
        assertNull(shadowOf(shell).nextStartedActivity)
        assertEquals(0, ShadowToast.shownToastCount())
    }

    /**
     * The params the WebView would pass: open mode, the given accept types and capture flag, and a
     * GET_CONTENT intent from createIntent.
     */
    private fun chooserParams(capture: Boolean, vararg accept: String) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(*accept)
        override fun isCaptureEnabled() = capture
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    @Test
    fun filePickerAndCameraHandBackTheUri() {
        val shell = Shell.start().get()
        val view = shell.webView()
        val chrome = shadowOf(view).webChromeClient
        var picked: Array<Uri>? = null
        val callback = ValueCallback<Array<Uri>> { picked = it }

        // Without capture, the picker is a chooser around GET_CONTENT. It is typed with the first
        // accept type and lists all of them as EXTRA_MIME_TYPES. The picked document's URI comes
        // back through the callback.
        assertTrue(chrome.onShowFileChooser(view, callback, chooserParams(false, "image/*", "application/pdf")))
        val files = shadowOf(shell).nextStartedActivityForResult.intent
        val content = files.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_GET_CONTENT, content.action)
        assertEquals("image/*", content.type)
        assertArrayEquals(arrayOf("image/*", "application/pdf"), content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        val document = Uri.parse("content://docs/1")
        shadowOf(shell).receiveResult(files, Activity.RESULT_OK, Intent().setData(document))
        assertArrayEquals(arrayOf(document), picked)

        // With capture on, the camera writes to a FileProvider URI under camera/ named capture_….
        // A RESULT_OK with no data hands back that output URI.
        chrome.onShowFileChooser(view, callback, chooserParams(true, "image/*"))
        val camera = shadowOf(shell).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertTrue(output.toString().startsWith("content://club.taltara.app.fileprovider/camera/capture_"))
        shadowOf(shell).receiveResult(camera, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(output), picked)
    }

    @Test
    fun cancelledCaptureDeletesItsFile() {
        val shell = Shell.start().get()
        val view = shell.webView()
        // Starts non-null so that the assert below proves the callback really received null.
        var picked: Array<Uri>? = arrayOf()
        shadowOf(view).webChromeClient.onShowFileChooser(view, { picked = it }, chooserParams(true))
        val camera = shadowOf(shell).nextStartedActivityForResult.intent
        val output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // Writes the file the camera would have made, then cancels. The callback gets null and the
        // file is deleted.
        val file = File(shell.cacheDir, "camera/${output.lastPathSegment}").apply { writeBytes(bytes) }
        shadowOf(shell).receiveResult(camera, Activity.RESULT_CANCELED, null)
        assertNull(picked)
        assertFalse(file.exists())
    }
}
