/*
 * Hosts the site in an in-app WebView inside a FrameLayout with loading and error overlays, and
 * connects the page to device features: downloads, image sharing, external links, file and camera
 * pickers, and push navigation. Page loads go through loadMainUrl and beginMainLoad, which arm a
 * timeout and a delayed overlay. ShellWebViewClient callbacks then either clear them or raise the
 * error overlay, and loadingInFlight, errorShown and errorFromHttp are the shared load state. Push
 * targets arrive in intents and either set the first URL, force a reload, navigate directly, or
 * wait in pendingPushUrl until a page commits. On return to the foreground, onResume and
 * onNewIntent pick one recovery action, and returnRecoveryStage steps from a redraw probe to a
 * WebView rebuild to recreating the activity.
 */
package club.taltara.app

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.WebViewRenderProcess
import android.webkit.WebViewRenderProcessClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.core.content.FileProvider
import club.taltara.app.push.PushClick
import club.taltara.app.push.PushController
import club.taltara.app.push.PushRouter
import club.taltara.app.push.RecentKeys
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import kotlin.math.roundToInt

/**
 * 後備容器：以自家 WebView 直接載入網站，
 * 提供下載 / 分享 / 外開 / 推播橋接，以及回前景時的白畫面修復。
 */
class FallbackWebActivity : Activity() {

    /**
     * Null between destroyCurrentWebView and the next createAndAttachWebView. Every client
     * callback compares its view against this field with !==, so events from a torn-down instance
     * are ignored.
     */
    private var webView: WebView? = null
    /**
     * Both overlays are built in onCreate right after the WebView is attached. They must exist
     * before anything reaches setErrorShown or hideLoadingOverlay, which read them.
     */
    private lateinit var loadingView: View
    private lateinit var errorView: View

    /**
     * Last known on-site URL. loadMainUrl falls back to MainActivity.WEB_URL when it is null.
     * onPageStarted and onPageCommitVisible update it only for URLs on WEB_HOST, so an external
     * host never becomes the reload target.
     */
    private var currentMainUrl: String? = null
    /**
     * Mirrors the error overlay's visibility; only setErrorShown writes it.
     */
    private var errorShown = false
    /**
     * True from armLoadingTimers until commit, finish, an error, the timeout, or
     * destroyCurrentWebView. While it is true, push targets are parked and resume recovery is
     * skipped.
     */
    private var loadingInFlight = false

    /**
     * 目前的錯誤是否來自 HTTP 4xx/5xx（onReceivedHttpError）。
     * 此類錯誤不會在 onPageCommitVisible 時自動撤除錯誤頁。
     */
    private var errorFromHttp = false

    /**
     * Callback handed over by onShowFileChooser. A new chooser, onActivityResult and onDestroy
     * each answer it and then null it, so the page gets one reply.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * FileProvider Uri for the camera capture, kept until the camera result arrives so it can be
     * passed on or deleted.
     */
    private var cameraOutputUri: Uri? = null

    /**
     * 推播橋接：權杖取得 / 發佈與 DkPush JS 介面。
     */
    private var pushController: PushController? = null

    /**
     * 真正在前景（onResume 後）才允許推播直接換目標；
     * 否則暫存於 pendingPushUrl，待頁面上線後 flush。
     */
    private var resumed = false
    /**
     * Push target deferred because the activity was not resumed or a load was in flight.
     * flushPendingPush delivers it after a page commits or finishes, or from onResume. A newer
     * deferred target overwrites an older one.
     */
    private var pendingPushUrl: String? = null
    /**
     * Lazy, and first touched in onCreate when PushController is constructed.
     */
    private val pushRouter by lazy { PushRouter(MainActivity.WEB_URL) }
    /**
     * Built with CLICK_DEDUPE_WINDOW_MS. Each resolved route identifier is offered to it in
     * applyPushDestination.
     */
    private val pushClicks = RecentKeys(windowMs = CLICK_DEDUPE_WINDOW_MS)

    /**
     * All timers and deferred work post here, so onDestroy can drop every pending callback at once
     * with removeCallbacksAndMessages(null).
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Fires LOAD_TIMEOUT_MS after armLoadingTimers if nothing ended the load. It shows the error
     * overlay as a non-HTTP error (errorFromHttp false), so a later onPageCommitVisible can still
     * clear it.
     */
    private val loadTimeoutRunnable = Runnable {
        if (loadingInFlight && !errorShown) {
            loadingInFlight = false
            errorFromHttp = false
            setErrorShown(true)
        }
    }

    // 載入超過 LOADING_OVERLAY_DELAY_MS 仍未完成才顯示載入疊層
    private val loadingOverlayRunnable = Runnable {
        if (loadingInFlight && !errorShown) {
            loadingView.visibility = View.VISIBLE
        }
    }

    // 鎖定 fontScale 為 1.0，不隨系統字級縮放
    override fun attachBaseContext(newBase: Context) {
        // Copies the configuration instead of mutating the incoming one, then builds a context
        // from it. Resources resolved through this activity therefore see fontScale 1.0; for
        // example, a system scale of 1.3 no longer enlarges sp-sized overlay text.
        val config = Configuration(newBase.resources.configuration)
        config.fontScale = 1.0f
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    /**
     * Order matters here. The cache check runs before any page loads. PushController must exist
     * before createAndAttachWebView so the DkPush interface gets added. The push intent is applied
     * before loadMainUrl so a cold-start target becomes the first URL.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // App 升級後清除 WebView 快取
        clearWebCacheIfUpgraded()

        pushController = PushController(this, pushRouter)

        // 包一層 FrameLayout：WebView + 載入 / 錯誤兩個疊層
        rootLayout = FrameLayout(this)
        createAndAttachWebView()
        loadingView = buildLoadingView()
        errorView = buildErrorView()
        rootLayout.addView(loadingView, fullScreenLayoutParams())
        rootLayout.addView(errorView, fullScreenLayoutParams())
        setContentView(rootLayout)

        // Skipped when restoring from saved state, so the launch intent's target is not applied
        // again. currentMainUrl then starts null and loadMainUrl uses WEB_URL.
        if (savedInstanceState == null) {
            // 冷啟動：推播目標直接作為首次載入網址
            applyPushDestination(intent, coldStart = true)
        }
        loadMainUrl()
        // 取得推播權杖
        pushController?.getToken()
    }

    /**
     * Assigned at the start of onCreate. createAndAttachWebView, kickRedraw and openExternally all
     * rely on it.
     */
    private lateinit var rootLayout: FrameLayout

    /**
     * 複用 task 時帶入的新 intent：有推播目標就換目標，否則視為回前景。
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent in step, so extras consumed below are not
        // seen again later.
        this.intent = intent
        if (applyPushDestination(intent, coldStart = false)) return
        // 複用 task 的一般啟動：補做回前景修復
        if (resumed && !loadingInFlight && !errorShown) beginReturnRecovery()
    }

    /**
     * 解析帶入 intent 的推播目標。有推播 extras 一律 consume，避免 intent 被反覆套用；
     * 目標無效時回傳 false，其餘回傳「已處理」。
     */
    private fun applyPushDestination(intent: Intent?, coldStart: Boolean): Boolean {
        // A null Raw means there are no extras or no target. The intent is then left untouched and
        // false is returned.
        val raw = pushRaw(intent) ?: return false
        val route = PushClick.resolve(pushRouter, raw)
        if (route == null) {
            // 目標不合法：一併吞棄避免反覆處理
            consumePushExtras(intent)
            return false
        }
        consumePushExtras(intent)
        // An identifier rejected by pushClicks still counts as handled: the extras are already
        // gone, nothing navigates, and returning true keeps onNewIntent from starting recovery.
        if (!pushClicks.accept(route.identifier)) return true
        // Priority order. A cold start only seeds currentMainUrl for onCreate's load. A shown
        // error forces a full reload with timers. An idle, resumed page navigates directly.
        // Anything else is parked in pendingPushUrl.
        when {
            coldStart -> currentMainUrl = route.url
            // 錯誤頁顯示中：直接以推播目標重新載入
            errorShown -> {
                currentMainUrl = route.url
                loadMainUrl()
            }
            !loadingInFlight && resumed -> {
                currentMainUrl = route.url
                // A plain loadUrl; onPageStarted then arms the timers and records currentMainUrl.
                webView?.loadUrl(route.url)
            }
            else -> pendingPushUrl = route.url
        }
        return true
    }

    /** 帶入 intent 的推播目標；無目標則 null。 */
    private fun pushRaw(intent: Intent?): PushClick.Raw? {
        // Reads the app's own extra keys and the FCM keys and passes all six to
        // PushClick.fromValues. takeIf discards a Raw that has no target.
        val extras = intent?.extras ?: return null
        val raw = PushClick.fromValues(
            extras.getString(PushClick.EXTRA_URL),
            extras.getString(PushClick.EXTRA_MID),
            extras.getString(PushClick.EXTRA_ID),
            extras.getString(PushClick.FCM_URL),
            extras.getString(PushClick.FCM_MID),
            extras.getString(PushClick.FCM_MESSAGE_ID)
        )
        return raw.takeIf { PushClick.hasTarget(it) }
    }

    /** 把所有推播 extras 從 intent 移除，回前景不重複處理。 */
    private fun consumePushExtras(intent: Intent?) {
        // Removes both key sets so neither form can be resolved a second time from the same
        // intent.
        intent?.apply {
            removeExtra(PushClick.EXTRA_URL)
            removeExtra(PushClick.EXTRA_MID)
            removeExtra(PushClick.EXTRA_ID)
            removeExtra(PushClick.FCM_URL)
            removeExtra(PushClick.FCM_MID)
            removeExtra(PushClick.FCM_MESSAGE_ID)
        }
    }

    /**
     * The parked target is cleared before the lifecycle check, so a target flushed while finishing
     * is dropped rather than kept for later.
     */
    private fun flushPendingPush() {
        val url = pendingPushUrl ?: return
        pendingPushUrl = null
        if (isFinishing || isDestroyed) return
        currentMainUrl = url
        webView?.loadUrl(url)
    }

    /**
     * resumed goes false first so pushes arriving while paused are parked. pausedAt feeds the
     * away-time check in onResume.
     */
    override fun onPause() {
        resumed = false
        pausedAt = SystemClock.elapsedRealtime()
        webView?.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        val view = webView ?: return
        view.onResume()
        view.resumeTimers()
        // Once a WebView exists, both timestamps are read and reset to 0 before the lifecycle
        // return, so each pause or external launch counts at most once. For example, pausedAt
        // 10_000 and now 12_000 give awayMs 2_000. That is at least RESUME_PROBE_MIN_AWAY_MS, so a
        // probe runs if no earlier branch applies.
        val now = SystemClock.elapsedRealtime()
        val awayMs = if (pausedAt != 0L) now - pausedAt else 0L
        pausedAt = 0L
        val left = leftForExternalAt != 0L
        leftForExternalAt = 0L

        if (isFinishing || isDestroyed) return

        // 每次回前景補抓推播權杖
        pushController?.getToken()

        // 錯誤頁優先重載；載入中不介入；其次送出待命推播、外連返回修復、離開夠久才做繪製探針
        when {
            errorShown -> loadMainUrl()
            loadingInFlight -> Unit
            pendingPushUrl != null -> flushPendingPush()
            left -> beginReturnRecovery()
            // The rebuild starts only if no other recovery stage began while the probe was
            // waiting.
            awayMs >= RESUME_PROBE_MIN_AWAY_MS -> verifyWebViewDrawing { drawing ->
                if (!drawing && returnRecoveryStage == 0) startRebuildRecovery()
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val view = webView
        // Back walks WebView history first; the activity handles back only when there is no
        // earlier entry.
        if (view != null && view.canGoBack()) view.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        // The push controller is detached from the current WebView and released before that
        // WebView is destroyed. A pending file chooser is answered with null so the page is not
        // left waiting.
        pushController?.let {
            webView?.let { view -> it.detach(view) }
            PushController.release(it)
        }
        pushController = null
        destroyCurrentWebView()
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_FILE -> {
                // At most one Uri is delivered; a cancel or missing data delivers null.
                val uri = if (resultCode == RESULT_OK) data?.data else null
                filePathCallback?.onReceiveValue(uri?.let { arrayOf(it) })
                filePathCallback = null
            }
            REQUEST_CAMERA -> {
                val uri = cameraOutputUri
                if (resultCode == RESULT_OK && uri != null) {
                    filePathCallback?.onReceiveValue(arrayOf(uri))
                } else {
                    // 使用者取消 / 失敗：清掉預先建立的暫存檔
                    uri?.let { contentResolver.delete(it, null, null) }
                    filePathCallback?.onReceiveValue(null)
                }
                cameraOutputUri = null
                filePathCallback = null
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 通知權限請求結果
        if (requestCode == PushController.REQUEST_CODE) {
            pushController?.onPermissionResult()
        }
    }

    // ===== 返回前景時 WebView 側防護：繪製探針 + 逐層修復 =====
    // 第 1 層：重排 + 切換可見性後探針；第 2 層：重建 WebView；第 3 層：recreate Activity。

    private fun beginReturnRecovery() {
        // Runs only on an idle page with no error and no recovery underway. Setting stage 1 makes
        // overlapping triggers return early.
        if (isFinishing || isDestroyed || returnRecoveryStage != 0 || loadingInFlight || errorShown ||
            webView == null
        ) return
        returnRecoveryStage = 1
        kickRedraw()
        // Waits REDRAW_TOGGLE_MS + REDRAW_SETTLE_MS (80 + 50 = 130 ms) so the WebView is visible
        // again before the visual-state request. The probe then reports after
        // VISUAL_PROBE_TIMEOUT_MS.
        mainHandler.postDelayed({
            verifyWebViewDrawing { drawing ->
                if (returnRecoveryStage != 1) return@verifyWebViewDrawing
                // Stage 1 is re-checked because setErrorShown or another path may have reset it
                // during the wait. Success resets both the stage and the shared recreate counter.
                if (drawing) {
                    returnRecoveryStage = 0
                    recreateAttempts = 0
                } else {
                    startRebuildRecovery()
                }
            }
        }, REDRAW_TOGGLE_MS + REDRAW_SETTLE_MS)
    }

    /**
     * Forces layout, hides the WebView with GONE, and restores VISIBLE after REDRAW_TOGGLE_MS to
     * provoke a fresh layout and draw. The restore is skipped if the WebView was replaced in the
     * meantime.
     */
    private fun kickRedraw() {
        val view = webView ?: return
        rootLayout.requestLayout()
        view.invalidate()
        view.requestLayout()
        view.visibility = View.GONE
        mainHandler.postDelayed({
            if (webView === view && !isFinishing && !isDestroyed) {
                view.visibility = View.VISIBLE
            }
        }, REDRAW_TOGGLE_MS)
    }

    private fun startRebuildRecovery() {
        // Stage 2 blocks a second rebuild. It stays 2 until onPageCommitVisible calls
        // verifyRebuiltWebView, or until setErrorShown(true) resets it.
        if (isFinishing || isDestroyed || returnRecoveryStage == 2) return
        returnRecoveryStage = 2
        rebuildWebView()
    }

    private fun verifyRebuiltWebView() {
        // If the activity is no longer resumed, the check is abandoned and the stage reset,
        // leaving the next onResume to decide again.
        if (!resumed) {
            returnRecoveryStage = 0
            return
        }
        verifyWebViewDrawing { drawing ->
            if (returnRecoveryStage != 2) return@verifyWebViewDrawing
            if (drawing) {
                returnRecoveryStage = 0
                recreateAttempts = 0
            } else {
                recreateReturnRecovery()
            }
        }
    }

    private fun recreateReturnRecovery() {
        // Last step: recreate the activity. recreateAttempts lives in the companion object and
        // survives recreate, so at most MAX_ACTIVITY_RECREATES recreations happen until a probe
        // succeeds. Past that limit, or when not resumed, only the stage resets.
        if (!isFinishing && !isDestroyed && resumed && recreateAttempts < MAX_ACTIVITY_RECREATES) {
            recreateAttempts++
            returnRecoveryStage = 0
            recreate()
            return
        }
        returnRecoveryStage = 0
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun createAndAttachWebView() {
        // Every instance gets the same settings, bridges and clients, so a rebuilt WebView behaves
        // like the first one.
        val view = WebView(this).apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                mediaPlaybackRequiresUserGesture = false
                // Mixed content is blocked, so http subresources on an https page are not loaded.
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                userAgentString = userAgentString
            }

            // Page scripts see these objects as window.DkDownload, window.DkShare and
            // window.DkOpen. Their methods are called on a WebView background thread, which is why
            // the bridges post UI work with runOnUiThread.
            addJavascriptInterface(DownloadBridge(), "DkDownload")
            addJavascriptInterface(ShareBridge(), "DkShare")
            addJavascriptInterface(OpenBridge(), "DkOpen")

            // Present whenever onCreate has constructed the controller, which happens before the
            // first WebView is built.
            pushController?.let {
                it.attach(this)
                addJavascriptInterface(it.bridge, "DkPush")
            }

            webViewClient = ShellWebViewClient()
            webChromeClient = ShellChromeClient()

            // The render-process client API exists from Android Q; older versions rely on
            // onRenderProcessGone alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                attachRenderProcessClient(this)
            }

            setDownloadListener { url, _, _, mimetype, _ ->
                if (!url.startsWith("http")) return@setDownloadListener
                try {
                    val fileName = Uri.parse(url).lastPathSegment ?: "download"
                    val request = DownloadManager.Request(Uri.parse(url)).apply {
                        setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                        )
                        setDestinationInExternalPublicDir(
                            Environment.DIRECTORY_DOWNLOADS, fileName
                        )
                        setMimeType(mimetype)
                    }
                    (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
                } catch (e: Exception) {
                    // Any exception from parsing, building or enqueuing the request only shows a
                    // toast.
                    Toast.makeText(this@FallbackWebActivity, R.string.download_failed, Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Index 0 keeps the WebView under the loading and error overlays, including when a rebuilt
        // WebView is added after them.
        rootLayout.addView(view, 0, fullScreenLayoutParams())
        webView = view
    }

    private fun destroyCurrentWebView() {
        // Cancels both load timers and clears loadingInFlight first, so no timeout fires for a
        // WebView that no longer exists. The field is nulled before destroy so callbacks from the
        // dying view fail their identity checks.
        mainHandler.removeCallbacks(loadTimeoutRunnable)
        mainHandler.removeCallbacks(loadingOverlayRunnable)
        loadingInFlight = false
        val view = webView ?: return
        webView = null
        (view.parent as? ViewGroup)?.removeView(view)
        view.destroy()
    }

    /** 重建時要恢復的網址：站內的目前網址優先，否則退回 currentMainUrl。 */
    private fun snapshotUrl(): String {
        val url = webView?.url
        // An on-site URL from the live WebView wins: if the page moved from /home to /news, /news
        // is restored. A blank or off-site URL falls back.
        if (!url.isNullOrBlank() && Uri.parse(url).host == MainActivity.WEB_HOST) return url
        return currentMainUrl ?: MainActivity.WEB_URL
    }

    private fun rebuildWebView(targetUrl: String = snapshotUrl()) {
        if (isFinishing || isDestroyed) return
        webView?.let { terminateWebViewRenderer(it) }
        destroyCurrentWebView()
        // rendererRebuildCount resets only in onPageCommitVisible. Rebuilds 1 and 2 without a
        // committed page restore targetUrl; from rebuild 3 on, the target becomes WEB_URL.
        rendererRebuildCount++
        currentMainUrl = if (rendererRebuildCount >= MAX_RENDERER_REBUILDS) MainActivity.WEB_URL else targetUrl
        createAndAttachWebView()
        loadMainUrl()
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun attachRenderProcessClient(wv: WebView) {
        wv.setWebViewRenderProcessClient(object : WebViewRenderProcessClient() {
            override fun onRenderProcessUnresponsive(view: WebView, renderer: WebViewRenderProcess?) {
                // Events for a WebView that has already been replaced are ignored.
                if (view !== webView) return
                try {
                    // Any Throwable from terminate is swallowed so recovery still runs.
                    renderer?.terminate()
                } catch (e: Throwable) {
                }
                // A live activity moves to stage-2 rebuild; a finishing one just destroys the
                // WebView.
                if (!isFinishing && !isDestroyed) {
                    startRebuildRecovery()
                } else {
                    destroyCurrentWebView()
                }
            }

            override fun onRenderProcessResponsive(view: WebView, renderer: WebViewRenderProcess?) {
            }
        })
    }

    private fun terminateWebViewRenderer(wv: WebView) {
        // No-op below Q, where a rebuild only destroys the old view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                wv.webViewRenderProcess?.terminate()
            } catch (e: Throwable) {
            }
        }
    }

    /** 重新載入 currentMainUrl（亦供錯誤頁「重試」使用）。 */
    private fun loadMainUrl() {
        // Does nothing while no WebView exists.
        val view = webView ?: return
        val url = currentMainUrl ?: MainActivity.WEB_URL
        beginMainLoad(url)
        view.loadUrl(url)
        // pushController.publish is called here and again on page commit and finish.
        pushController?.publish()
    }

    private fun beginMainLoad(url: String) {
        // Resets the error state before arming timers, so a retry hides the error overlay
        // immediately.
        currentMainUrl = url
        errorFromHttp = false
        setErrorShown(false)
        armLoadingTimers()
    }

    private fun armLoadingTimers() {
        loadingInFlight = true
        // Remove-then-post restarts each timer instead of stacking them. Two loads 5 s apart leave
        // one timeout, 15 s after the second load.
        mainHandler.removeCallbacks(loadTimeoutRunnable)
        mainHandler.postDelayed(loadTimeoutRunnable, LOAD_TIMEOUT_MS)
        mainHandler.removeCallbacks(loadingOverlayRunnable)
        mainHandler.postDelayed(loadingOverlayRunnable, LOADING_OVERLAY_DELAY_MS)
    }

    private fun setErrorShown(shown: Boolean) {
        // Showing the error cancels any recovery stage and the pending overlay, since the error
        // view covers the page. Hiding it leaves recovery untouched.
        errorShown = shown
        errorView.visibility = if (shown) View.VISIBLE else View.GONE
        if (shown) {
            returnRecoveryStage = 0
            hideLoadingOverlay()
        }
    }

    private fun hideLoadingOverlay() {
        mainHandler.removeCallbacks(loadingOverlayRunnable)
        loadingView.visibility = View.GONE
    }

    /** 繪製探針：VISUAL_PROBE_TIMEOUT_MS 內收到 visual state 回呼即視為 WebView 仍在繪製。 */
    private fun verifyWebViewDrawing(onResult: (Boolean) -> Unit) {
        // Without a WebView, onResult is never called, so callers start no recovery.
        val view = webView ?: return
        // The callback runs on the main thread and the delayed runnable reads the flag there too.
        // The result reflects only what arrived within VISUAL_PROBE_TIMEOUT_MS (3.5 s); a later
        // callback changes nothing.
        var completed = false
        try {
            // uptimeMillis serves only as the request id. The callback fires once the WebView has
            // drawn content reflecting the DOM at the time of the request.
            view.postVisualStateCallback(SystemClock.uptimeMillis(), object : WebView.VisualStateCallback() {
                override fun onComplete(requestId: Long) {
                    completed = true
                }
            })
        } catch (e: Throwable) {
        }
        // If posting threw, completed stays false and the probe reports the view as not drawing.
        mainHandler.postDelayed({ onResult(completed) }, VISUAL_PROBE_TIMEOUT_MS)
    }

    private fun fullScreenLayoutParams(): FrameLayout.LayoutParams =
        FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

    private fun buildErrorView(): View {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(getColor(R.color.splash_background_color))
            val pad = dp(32)
            setPadding(pad, pad, pad, pad)
            visibility = View.GONE

            val message = TextView(context).apply {
                text = getString(R.string.load_failed)
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
            }
            val retry = Button(context).apply {
                text = getString(R.string.retry)
                // Retry reloads currentMainUrl through loadMainUrl with fresh timers.
                setOnClickListener { loadMainUrl() }
            }
            addView(message)
            addView(retry, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(20) })
        }
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(32) gives 88 and dp(12) gives 33.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).roundToInt()

    private fun buildLoadingView(): View {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(getColor(R.color.splash_background_color))
            // Only loadingOverlayRunnable makes this visible, so a load ending within
            // LOADING_OVERLAY_DELAY_MS (200 ms) never shows it.
            visibility = View.GONE

            val spinner = ProgressBar(context).apply { isIndeterminate = true }
            val label = TextView(context).apply {
                text = getString(R.string.loading)
                setTextColor(Color.WHITE)
            }
            addView(spinner)
            addView(label, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(12) })
        }
    }

    private fun clearWebCacheIfUpgraded() {
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val current: Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageManager.getPackageInfo(packageName, 0).longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0).versionCode.toLong()
        }
        // Compares the installed version code with the one stored at the last clear. Any
        // difference, including a missing key, clears the cache once. clearCache(true) also
        // removes disk files and the cache is shared by the app's WebViews, so a throwaway
        // instance is enough.
        if (prefs.getLong(PREF_CACHE_VERSION, 0L) != current) {
            WebView(this).clearCache(true)
            prefs.edit().putLong(PREF_CACHE_VERSION, current).apply()
        }
    }

    /** 為相機照片預先在 cache 建立檔案並回傳可供相機寫入的 FileProvider Uri */
    private fun buildCameraUri(): Uri? {
        // No file is written here; only the Uri is built, and the camera app writes to it. The
        // timestamp keeps names distinct. Any exception yields null, and onShowFileChooser then
        // uses the file picker.
        return try {
            val dir = File(cacheDir, "camera")
            dir.mkdirs()
            val file = File(dir, "capture_${System.currentTimeMillis()}.jpg")
            FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        } catch (e: Exception) {
            null
        }
    }

    private fun injectDownloadShim(view: WebView) {
        // 攔截 `<a download>` 的 blob: / data: 連結：讀成 base64 後
        // 透過 `DkDownload.saveBase64` 橋接存到手機相簿。
        val js = """
            (function(){
              if (window.__dkShimInstalled) return;
              window.__dkShimInstalled = true;
              document.addEventListener('click', function(event){
                var target = event.target;
                while (target && target.tagName !== 'A') target = target.parentElement;
                if (!target || !target.hasAttribute('download')) return;
                var href = target.href || '';
                if (href.indexOf('blob:') !== 0 && href.indexOf('data:') !== 0) return;
                event.preventDefault();
                event.stopPropagation();
                var filename = target.getAttribute('download') || 'download.png';
                fetch(href).then(function(r){ return r.blob(); }).then(function(blob){
                  return new Promise(function(resolve){
                    var reader = new FileReader();
                    reader.onloadend = function(){ resolve(reader.result); };
                    reader.readAsDataURL(blob);
                  });
                }).then(function(dataUrl){
                  var idx = dataUrl.indexOf(',');
                  window.DkDownload.saveBase64(filename, 'application/octet-stream', dataUrl.slice(idx + 1));
                }).catch(function(){});
              }, true);
            })();
        """.trimIndent()
        // Injected from onPageStarted on each navigation; the window flag stops repeat injections
        // into one document from adding a second listener. The capture-phase listener walks up to
        // the enclosing anchor. For blob: or data: links it reads the body as a data URL and
        // passes the text after the first comma as base64.
        view.evaluateJavascript(js, null)
    }

    /** 兩個網址是否指向同一頁（scheme、host、path、query 相同）。 */
    private fun sameTarget(a: Uri, b: Uri): Boolean =
        a.scheme == b.scheme &&
            a.host == b.host &&
            a.path.orEmpty().trimEnd('/') == b.path.orEmpty().trimEnd('/') &&
            a.query.orEmpty() == b.query.orEmpty()

    /**
     * Runs on the bridge thread: decoding and writing stay off the UI thread and only the toast is
     * posted back. Q and later insert through MediaStore; earlier versions write the file
     * directly.
     */
    private inner class DownloadBridge {
        @JavascriptInterface
        fun saveBase64(name: String, mime: String, base64: String) {
            try {
                val bytes = Base64.decode(base64, Base64.DEFAULT)
                val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    saveViaMediaStore(name, bytes)
                } else {
                    saveViaFile(name, bytes)
                }
                runOnUiThread {
                    Toast.makeText(
                        this@FallbackWebActivity,
                        if (ok) R.string.saved_to_album else R.string.save_failed,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(
                        this@FallbackWebActivity,
                        R.string.save_failed,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        // IS_PENDING 1 hides the row while the bytes are written, and updating it to 0 publishes
        // it. The row lands in a fixed subfolder of Pictures with type image/png.
        private fun saveViaMediaStore(name: String, bytes: ByteArray): Boolean {
            return try {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/SUBLIMIC")
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: return false
                contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                contentResolver.update(uri, values, null, null)
                true
            } catch (e: Exception) { false }
        }

        @Suppress("DEPRECATION")
        private fun saveViaFile(name: String, bytes: ByteArray): Boolean {
            return try {
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SUBLIMIC")
                if (!dir.exists() && !dir.mkdirs()) return false
                val target = File(dir, name)
                // Rejects names whose canonical parent is not the target folder; for example,
                // ../x.png resolves outside it and returns false.
                if (target.canonicalFile.parentFile != dir.canonicalFile) return false
                FileOutputStream(target).use { it.write(bytes) }
                // The DATA column registers the written path with the media provider so the image
                // appears in the gallery.
                val values = ContentValues().apply { put(MediaStore.MediaColumns.DATA, target.absolutePath) }
                contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                true
            } catch (e: Exception) { false }
        }
    }

    /**
     * 以系統 ACTION_VIEW 外開網址；成功啟動時記錄 leftForExternalAt，
     * 讓 onResume 回來時啟動返回修復。
     */
    private fun openExternally(uri: Uri) {
        val anchor: View = webView ?: rootLayout
        // Posting defers the launch through the view's message queue. leftForExternalAt is set
        // only after startActivity returns without throwing.
        anchor.post {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
                leftForExternalAt = SystemClock.elapsedRealtime()
            } catch (e: Exception) {
                // 無可處理的 activity 或其他錯誤：不崩潰，忽略此次外開
            }
        }
    }

    /** 站內 http(s) 網址在 WebView 內開，其餘外開。 */
    private fun handleOpenRequest(uri: Uri) {
        val scheme = uri.scheme
        // Same host test as shouldOverrideUrlLoading. On-site http(s) loads in place; another host
        // or a mailto: link goes to openExternally.
        if ((scheme == "http" || scheme == "https") && uri.host == MainActivity.WEB_HOST) {
            webView?.loadUrl(uri.toString())
            return
        }
        openExternally(uri)
    }

    /** onPause 時間戳，onResume 用來計算離開時長。 */
    private var pausedAt = 0L

    /**
     * 外連返回旗標：openExternally 成功 startActivity 時記錄，
     * onResume 消費一次以判定是否從外部返回。
     */
    private var leftForExternalAt = 0L

    /**
     * Rebuilds since the last committed page. onPageCommitVisible resets it to 0, and
     * rebuildWebView compares it with MAX_RENDERER_REBUILDS.
     */
    private var rendererRebuildCount = 0

    /** 返回修復階段：0 無、1 重繪探針中、2 重建 WebView 後待驗證。 */
    private var returnRecoveryStage = 0

    private inner class ShellWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(
            view: WebView, request: WebResourceRequest
        ): Boolean {
            val uri = request.url
            val scheme = uri.scheme
            // Returning false lets the WebView load on-site http(s) itself. Every other host or
            // scheme, such as tel:, goes to the system and is blocked in the WebView.
            if ((scheme == "http" || scheme == "https") && uri.host == MainActivity.WEB_HOST) {
                return false
            }
            openExternally(uri)
            return true
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            // Each navigation start re-injects the shim, hides any error and re-arms both timers,
            // so a new load always begins from a clean state.
            if (view !== webView) return
            injectDownloadShim(view)
            if (Uri.parse(url).host == MainActivity.WEB_HOST) currentMainUrl = url

            errorFromHttp = false
            setErrorShown(false)
            armLoadingTimers()
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageCommitVisible(view: WebView, url: String) {
            // The first visible frame ends the load. It clears the timeout and overlay, resets the
            // rebuild counter, lifts a non-HTTP error, delivers a parked push, and verifies a
            // pending stage-2 rebuild.
            if (view !== webView) return
            loadingInFlight = false
            mainHandler.removeCallbacks(loadTimeoutRunnable)
            hideLoadingOverlay()
            rendererRebuildCount = 0
            if (errorShown && !errorFromHttp) setErrorShown(false)
            if (Uri.parse(url).host == MainActivity.WEB_HOST) currentMainUrl = url
            pushController?.publish()
            flushPendingPush()
            if (returnRecoveryStage == 2) verifyRebuiltWebView()
        }

        override fun onPageFinished(view: WebView, url: String) {
            // Repeats the load-end bookkeeping. Both callbacks may run for one page;
            // flushPendingPush does nothing the second time because it already cleared
            // pendingPushUrl.
            if (view !== webView) return
            loadingInFlight = false
            mainHandler.removeCallbacks(loadTimeoutRunnable)
            hideLoadingOverlay()
            // 網頁已上線：補送積壓之推播目標
            pushController?.publish()
            flushPendingPush()
        }

        override fun onReceivedError(
            view: WebView, request: WebResourceRequest, error: WebResourceError
        ) {
            // Subresource errors, errors from a replaced WebView, and ERROR_UNKNOWN are all
            // ignored.
            if (view !== webView || !request.isForMainFrame) return
            if (error.errorCode == ERROR_UNKNOWN) return
            // 只處理針對 currentMainUrl 那個頁面的主框架錯誤，避免其他頁面的錯誤誤判
            val mainUri = currentMainUrl?.let { Uri.parse(it) } ?: return
            if (!sameTarget(request.url, mainUri)) return
            loadingInFlight = false
            mainHandler.removeCallbacks(loadTimeoutRunnable)
            errorFromHttp = false
            setErrorShown(true)
        }

        override fun onReceivedHttpError(
            view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse
        ) {
            if (view !== webView || !request.isForMainFrame) return
            // A status of 400 or more on the main page, for example 404 or 503, shows the overlay.
            // errorFromHttp keeps a later commit from hiding it.
            if (errorResponse.statusCode < 400) return
            val mainUri = currentMainUrl?.let { Uri.parse(it) } ?: return
            if (!sameTarget(request.url, mainUri)) return
            // 4xx/5xx：顯示「載入失敗 + 重試」
            loadingInFlight = false
            mainHandler.removeCallbacks(loadTimeoutRunnable)
            errorFromHttp = true
            setErrorShown(true)
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            // Returning true tells WebView the renderer loss was handled, so the app process is
            // not killed. The current view is replaced by stage-2 recovery, or destroyed if the
            // activity is ending.
            if (view !== webView) return true
            if (!isFinishing && !isDestroyed) {
                startRebuildRecovery()
            } else {
                destroyCurrentWebView()
            }
            return true
        }
    }

    private inner class ShellChromeClient : WebChromeClient() {
        override fun onShowFileChooser(
            view: WebView,
            callback: ValueCallback<Array<Uri>>,
            params: FileChooserParams
        ): Boolean {
            // A still-pending callback is answered null before the new one is stored, so the page
            // never waits on two choosers at once.
            filePathCallback?.onReceiveValue(null)
            filePathCallback = callback

            // capture 模式：先試相機，結果直給 callback；相機不可用則改走一般檔案選擇器
            if (params.isCaptureEnabled) {
                // Capture path: if a Uri is built and a camera app starts, the result arrives
                // through REQUEST_CAMERA. Otherwise control falls through to the file picker with
                // the same callback.
                val output = buildCameraUri()
                if (output != null) {
                    cameraOutputUri = output
                    val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .apply {
                            putExtra(MediaStore.EXTRA_OUTPUT, output)
                            addFlags(
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                            )
                        }
                    try {
                        startActivityForResult(cameraIntent, REQUEST_CAMERA)
                        return true
                    } catch (e: ActivityNotFoundException) {
                        cameraOutputUri = null
                    }
                }
            }

            // 一般檔案選擇器：依 accept 型別過濾（<input> 未指定則 */*）
            val acceptTypes = params.acceptTypes
                .filter { it.isNotBlank() }
            val fileIntent = Intent(Intent.ACTION_GET_CONTENT)
                .apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = acceptTypes.firstOrNull() ?: "*/*"
                    if (acceptTypes.size > 1) {
                        putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes.toTypedArray())
                    }
                }
            return try {
                startActivityForResult(
                    Intent.createChooser(fileIntent, getString(R.string.pick_file)),
                    REQUEST_FILE
                )
                true
            } catch (e: ActivityNotFoundException) {
                // With no chooser activity the callback is dropped and false returned. WebView
                // then applies its default handling and the callback must not be used.
                filePathCallback = null
                false
            }
        }
    }

    /**
     * The three entry points differ only in target: the default package, a named package tried
     * first, or always the system chooser.
     */
    private inner class ShareBridge {
        @JavascriptInterface
        fun shareJpegs(namesJson: String, base64sJson: String) {
            shareImages(namesJson, base64sJson, "")
        }

        @JavascriptInterface
        fun shareJpegsTo(namesJson: String, base64sJson: String, targetPackage: String) {
            shareImages(namesJson, base64sJson, targetPackage)
        }

        @JavascriptInterface
        fun shareJpegsChooser(namesJson: String, base64sJson: String) {
            shareImages(namesJson, base64sJson, "", forceChooser = true)
        }

        private fun shareImages(
            namesJson: String,
            base64sJson: String,
            targetPackage: String,
            forceChooser: Boolean = false
        ) {
            // All work, including base64 decoding and file writes, runs on the UI thread.
            runOnUiThread {
                try {
                    val names = JSONArray(namesJson)
                    val base64s = JSONArray(base64sJson)
                    // Names and payloads are paired by index up to the shorter array; 3 names with
                    // 2 payloads give 2 files, and zero pairs do nothing.
                    val count = minOf(names.length(), base64s.length())
                    if (count == 0) return@runOnUiThread

                    val shareDir = File(cacheDir, "share").apply { mkdirs() }
                    val uris = ArrayList<Uri>(count)
                    for (i in 0 until count) {
                        val rawName = names.getString(i).ifBlank { "share-$i.jpg" }
                        // Blank names become share-<i>.jpg. Separators, reserved characters and
                        // control characters become underscores, so a/b:c.jpg is written as
                        // a_b_c.jpg. Equal names overwrite each other in the share folder.
                        val safeName = rawName.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")
                        val file = File(shareDir, safeName)
                        file.outputStream().use { it.write(Base64.decode(base64s.getString(i), Base64.DEFAULT)) }
                        uris.add(FileProvider.getUriForFile(this@FallbackWebActivity, "$packageName.fileprovider", file))
                    }

                    // One Uri uses ACTION_SEND and several use ACTION_SEND_MULTIPLE. ClipData
                    // carries every Uri so FLAG_GRANT_READ_URI_PERMISSION reaches the receiving
                    // app.
                    val intent = if (uris.size == 1) {
                        Intent(Intent.ACTION_SEND).apply {
                            type = "image/jpeg"
                            putExtra(Intent.EXTRA_STREAM, uris[0])
                        }
                    } else {
                        Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                            type = "image/jpeg"
                            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                        }
                    }
                    intent.clipData = ClipData.newUri(contentResolver, "share", uris[0]).also { clip ->
                        for (i in 1 until uris.size) clip.addItem(ClipData.Item(uris[i]))
                    }
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                    if (forceChooser) {
                        startActivity(Intent.createChooser(intent, getString(R.string.app_name)))
                        return@runOnUiThread
                    }

                    // Without forceChooser, a direct launch to one package is tried first, using
                    // the built-in default when targetPackage is blank. If nothing resolves, a
                    // toast appears only when a package was named, and then the chooser opens.
                    val instagramPackage = targetPackage.ifBlank { "com.instagram.android" }
                    val instagramIntent = Intent(intent).apply { setPackage(instagramPackage) }
                    if (instagramIntent.resolveActivity(packageManager) != null) {
                        startActivity(instagramIntent)
                        return@runOnUiThread
                    }

                    if (targetPackage.isNotBlank()) {
                        Toast.makeText(this@FallbackWebActivity, getString(R.string.share_target_missing), Toast.LENGTH_SHORT).show()
                    }
                    startActivity(Intent.createChooser(intent, getString(R.string.app_name)))
                } catch (e: Exception) {
                    // Malformed JSON, bad base64 or a failed launch all end in a toast.
                    Toast.makeText(this@FallbackWebActivity, R.string.download_failed, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private inner class OpenBridge {
        // 單向：網頁呼叫 `window.DkOpen.open(url)`，站內網址留在 WebView，其餘外開；拒絕 javascript: 網址。
        @JavascriptInterface
        fun open(rawUrl: String) {
            // The prefix check runs before parsing and ignores case. handleOpenRequest is posted
            // to the UI thread because it touches the WebView.
            if (rawUrl.isBlank() || rawUrl.startsWith("javascript:", ignoreCase = true)) return
            val uri = try { Uri.parse(rawUrl) } catch (e: Exception) { return }
            runOnUiThread {
                handleOpenRequest(uri)
            }
        }
    }

    companion object {
        /**
         * Preferences file and key holding the version code recorded at the last cache clear.
         */
        private const val PREFS_NAME = "web_cache"
        private const val PREF_CACHE_VERSION = "cache_version"

        /**
         * Request codes matched in onActivityResult.
         */
        private const val REQUEST_FILE = 1001
        private const val REQUEST_CAMERA = 1002

        /**
         * Milliseconds: a load fails after 15 s, its overlay appears after 200 ms, and push
         * identifiers are filtered over a 2 s window.
         */
        private const val LOAD_TIMEOUT_MS = 15_000L
        private const val LOADING_OVERLAY_DELAY_MS = 200L
        private const val CLICK_DEDUPE_WINDOW_MS = 2_000L

        // 重繪時 WebView 隱藏的時長，以及之後等待畫面穩定再探針的時間
        private const val REDRAW_TOGGLE_MS = 80L
        private const val REDRAW_SETTLE_MS = 50L

        /**
         * A resume probe needs at least 1.5 s away, and each probe waits 3.5 s for a drawn frame.
         */
        private const val RESUME_PROBE_MIN_AWAY_MS = 1_500L
        private const val VISUAL_PROBE_TIMEOUT_MS = 3_500L

        /**
         * Limits on renderer rebuilds before falling back to the home URL, and on activity
         * recreations while the process lives.
         */
        private const val MAX_RENDERER_REBUILDS = 3
        private const val MAX_ACTIVITY_RECREATES = 3

        // 跨 recreate 保留的 Activity 重建次數
        private var recreateAttempts = 0
    }
}
