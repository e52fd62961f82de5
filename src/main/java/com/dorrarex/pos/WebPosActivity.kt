package com.dorrarex.pos

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * Full-screen WebView hosting the web POS, with the customer display bridge attached.
 * Non-http(s) links are handed to other apps.
 */
class WebPosActivity : AppCompatActivity() {
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(webView)

        CustomerDisplayWebBridge.attach(webView, this)
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest?
            ): Boolean {
                // A request without a URL is left to the WebView's own loading.
                val uri = request?.url?.toString() ?: return false
                // Web links stay inside the WebView.
                if (uri.startsWith("http://") || uri.startsWith("https://")) {
                    return false
                }
                // Other schemes open in another app. If no app takes the link, startActivity
                // throws and returning false leaves the load to the WebView.
                return try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
                    true
                } catch (_: Exception) {
                    false
                }
            }
        }

        // The deep link's url, then the extra, is used only with the same scheme, host and port as
        // DEFAULT_URL and no user info. Otherwise the default is used.
        val deepLinkUrl = intent?.data?.getQueryParameter("url")?.takeIf { isPosUrl(it) }
        val url = deepLinkUrl
            ?: intent?.getStringExtra(EXTRA_URL)?.takeIf { isPosUrl(it) }
            ?: DEFAULT_URL

        webView.loadUrl(url)
    }

    override fun onDestroy() {
        // Clear the customer display before the page that drove it is destroyed.
        CustomerDisplayHardware.hide {}
        webView.destroy()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_URL = "web_pos_url"
        private const val DEFAULT_URL = "https://pos.example"

        private fun isPosUrl(url: String): Boolean {
            val target = Uri.parse(url)
            val base = Uri.parse(DEFAULT_URL)
            return target.scheme.equals(base.scheme, ignoreCase = true) &&
                target.userInfo == null &&
                target.host.equals(base.host, ignoreCase = true) &&
                target.port == base.port
        }
    }
}
