/*
 * Exposes the customer display hardware calls to JavaScript running in a WebView, under the name
 * in JS_INTERFACE_NAME. The query methods return their results synchronously, and getDisplayInfo
 * returns its data as JSON text. show, update and hide ignore the hardware callbacks, so the page
 * learns nothing about success or failure.
 */
package com.dorrarex.pos

import android.app.Activity
import android.webkit.JavascriptInterface
import android.webkit.WebView

/**
 * JavaScript bridge exposing the customer display to WebView pages.
 */
class CustomerDisplayWebBridge(private val activity: Activity) {

    companion object {
        const val JS_INTERFACE_NAME = "DorraRexCustomerDisplay"

        /**
         * This turns on JavaScript and DOM storage and then registers a fresh bridge bound to the
         * given activity.
         */
        fun attach(webView: WebView, activity: Activity) {
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.addJavascriptInterface(CustomerDisplayWebBridge(activity), JS_INTERFACE_NAME)
        }
    }

    @JavascriptInterface
    fun hasSecondaryDisplay(): Boolean = CustomerDisplayHardware.hasSecondary(activity)

    @JavascriptInterface
    fun getDisplayInfo(): String = CustomerDisplayHardware.getDisplayInfo(activity).toString()

    @JavascriptInterface
    fun show(html: String) {
        // The empty callback throws away both the ok flag and the reason.
        CustomerDisplayHardware.showHtml(activity, html) { _, _ -> }
    }

    @JavascriptInterface
    fun update(html: String) {
        CustomerDisplayHardware.updateHtml(activity, html) { _, _ -> }
    }

    @JavascriptInterface
    fun hide() {
        CustomerDisplayHardware.hide { _ -> }
    }
}
