/*
 * Robolectric test of WebPosActivity. It builds the activity with several intents and reads the
 * URL its WebView last loaded to see which start URL wins. It then checks that the page's
 * WebViewClient keeps https navigation in the WebView, that a tel: link goes to another activity,
 * and that a JavaScript bridge is attached. LCD state lives in the DriverManager singleton, so the
 * test shows a cart before destroying the activity.
 */
package com.dorrarex.pos

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.zcs.sdk.DriverManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebPosActivityTest : AppTestBase() {
    /**
     * setup() takes the activity through create, start and resume, so the WebView has already been
     * given its start URL.
     */
    private fun open(intent: Intent) = Robolectric.buildActivity(WebPosActivity::class.java, intent).setup()

    /**
     * Assumes the WebView is the content view's first child; any wrapping layout would make the
     * cast fail.
     */
    private fun webViewOf(activity: WebPosActivity) =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    private fun loadedUrl(intent: Intent) = shadowOf(webViewOf(open(intent).get())).lastLoadedUrl

    /**
     * Carries both a url query and EXTRA_URL, so the asserts show which one the activity prefers;
     * Uri.encode keeps the target's colon and slashes inside the query value.
     */
    private fun deepLink(url: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse("dorrarexpos://web-pos?url=" + Uri.encode(url)))
            .putExtra(WebPosActivity.EXTRA_URL, "https://pos.example/register")

    /**
     * A main-frame GET request, which is all shouldOverrideUrlLoading needs to decide on its URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun webPosLoadsItsUrlHandsOtherSchemesOnAndClearsTheDisplayOnDestroy() {
        assertEquals("https://pos.example/register",
            loadedUrl(Intent(app, WebPosActivity::class.java).putExtra(WebPosActivity.EXTRA_URL, "https://pos.example/register")))
        // A deep link on pos.example beats the extra; one to another host falls back to the extra.
        assertEquals("https://pos.example/sale/7", loadedUrl(deepLink("https://pos.example/sale/7")))
        assertEquals("https://pos.example/register", loadedUrl(deepLink("https://other.example/sale/7")))
        assertEquals("https://pos.example", loadedUrl(Intent(app, WebPosActivity::class.java)))
        assertEquals("https://pos.example",
            loadedUrl(Intent(app, WebPosActivity::class.java).putExtra(WebPosActivity.EXTRA_URL, "https://other.example/register")))

        val controller = open(Intent(app, WebPosActivity::class.java))
        val activity = controller.get()
        val webView = webViewOf(activity)
        assertTrue(shadowOf(webView).getJavascriptInterface("DorraRexCustomerDisplay") is CustomerDisplayWebBridge)
        val client = shadowOf(webView).webViewClient
        // False keeps the https page in the WebView; true for tel: means the activity started a
        // view intent carrying that URI.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://pos.example/next")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:0240000000")))
        assertEquals(Uri.parse("tel:0240000000"), shadowOf(activity).nextStartedActivity.data)

        CustomerDisplayHardware.showCart(activity, JSONObject().put("total", 1.0)) { _, _ -> }
        assertNotNull(DriverManager.getInstance().baseSysDevice.lcdBitmap)
        controller.pause().stop().destroy()
        // Null here shows that destroying the activity blanked the customer LCD.
        assertNull(DriverManager.getInstance().baseSysDevice.lcdBitmap)
    }
}
