/*
 * Hosts the sticker editor page from the app's assets in a JavaScript-enabled WebView and bridges
 * calls both ways. Outgoing scripts go through runJavaScript, which queues them until the page has
 * finished loading; setting isPageLoaded to true then replays the queue in order. Incoming calls
 * reach the JSInterface object registered as AndroidBridge and are re-posted to the main looper
 * before reaching the Delegate. Page load and SSL failures are reported to the same Delegate as
 * render errors.
 */
package io.ellato.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import io.ellato.sdk.util.Util
import org.json.JSONObject
import java.util.LinkedList
import java.util.Queue

@SuppressLint("ViewConstructor", "SetJavaScriptEnabled")
/**
 * The Sticker editor with initial state
 *
 * The Sticker Editor (powered by webview) has 2 API:
 *
 * - Run js to start the Editor.
 * - Receive Event from the editor callback
 *
 * This class is to wrap the custom events and provide js toolset.
 */
class EditorScreen(context: Context, val delegate: Delegate) : WebView(context) {

    /**
     * The delegate of the event
     */
    interface Delegate {
        fun openCamera()
        fun saveLayers(layers: String)
        fun save(layers: String)
        fun onStickerRenderCompleted()
        fun onStickerRenderError()
        fun shareSticker(dataUrl: String)
        fun shareTelegramStickers(key: String)
    }

    /**
     * Initialization the Editor js lib
     */
    fun runAppInit(model: String) {
        // The first argument joins id, source and model with colons, e.g. id abc and an empty
        // model give abc:android:, and the call is queued if the page has not loaded yet.
        val id = Util.getUniqueId(context)
        val source = "android"
        val lang = Util.getDeviceLang()
        // Quoted and escaped, so layers holding quotes or backslashes stay one string literal
        val js = "App.init(${JSONObject.quote("$id:$source:$model")}, 2, '$lang', 1);"
        runJavaScript(js)
    }

    /**
     * Only ever set to true, from the onPageFinished post, so once loaded every later script runs
     * immediately.
     */
    private var isPageLoaded = false
        set(value) {
            field = value
            if (value) {
                // flush scripts requested before the page finished loading
                while (jsExecuteQueue.isNotEmpty()) {
                    val js = jsExecuteQueue.poll()
                    runJavaScript(js)
                }
            }
        }

    @Suppress("JavascriptInterface")
    inner class JSInterface {

        @JavascriptInterface
        fun camera(action: String?) {
            // JavascriptInterface methods are invoked on a WebView background thread, so each
            // callback is posted to the main looper before touching the delegate.
            uiHandler.post {
                // Any other action, including null, is ignored.
                when (action) {
                    "show" -> delegate.openCamera()
                    "stickerRenderCompleted" -> delegate.onStickerRenderCompleted()
                }
            }
        }

        @JavascriptInterface
        fun saveLayers(layers: String?) {
            uiHandler.post {
                // A null payload from the page is dropped without calling the delegate, as in the
                // other callbacks.
                layers?.let {
                    delegate.saveLayers(it)
                }
            }
        }

        @JavascriptInterface
        fun nativeShareSticker(dataUrl: String?) {
            uiHandler.post {
                dataUrl?.let {
                    delegate.shareSticker(it)
                }
            }
        }

        @JavascriptInterface
        fun telegramShare(key: String?) {
            uiHandler.post {
                key?.let {
                    delegate.shareTelegramStickers(it)
                }
            }
        }

        @JavascriptInterface
        fun save(layers: String?) {
            uiHandler.post {
                layers?.let {
                    delegate.save(it)
                }
            }
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this exists
     * before the init block below uses it.
     */
    private val uiHandler = Handler(Looper.getMainLooper())

    init {
        settings.javaScriptEnabled = true
        // Exposes the JavascriptInterface methods of JSInterface to page scripts under the global
        // name AndroidBridge.
        addJavascriptInterface(JSInterface(), "AndroidBridge")
        settings.apply {
            // Cached resources are used whenever present, even if stale, with the network only as
            // a fallback.
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        }
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Deferred through the main looper, so the queued scripts run after this callback
                // returns.
                uiHandler.post {
                    isPageLoaded = true
                }
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                delegate.onStickerRenderError()
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                delegate.onStickerRenderError()
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // The base implementation cancels the load.
                super.onReceivedSslError(view, handler, error)
                delegate.onStickerRenderError()
            }
        }
        loadUrl("file:///android_asset/layer/layer.html")
    }

    /**
     * Created after the init block; it is read only when runJavaScript is called or isPageLoaded
     * turns true.
     */
    private val jsExecuteQueue: Queue<String> = LinkedList()

    private fun runJavaScript(js: String) {
        if (isPageLoaded) {
            // evaluateJavascript exists from API 19; older releases fall back to a javascript: URL
            // load, which returns no result.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                evaluateJavascript(js, null)
            } else {
                loadUrl("javascript:" + js)
            }
        } else {
            jsExecuteQueue.offer(js)
        }
    }
}
