package com.dorrarex.pos

import android.app.Activity
import android.app.Presentation
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import org.json.JSONArray
import org.json.JSONObject

/**
 * The customer-facing screen: the ZCS terminal's customer LCD through the SDK, or an Android
 * secondary display through a Presentation. Callbacks get success and, on success, the mode taken
 * (null for the caller's default) or, on failure, the reason.
 */
object CustomerDisplayHardware {
    private const val TAG = "CustomerDisplay"
    private val mainHandler = Handler(Looper.getMainLooper())

    /** The presentation on the Android secondary display. It is only touched on the UI thread. */
    private var presentation: Presentation? = null

    fun hasSecondary(context: Context): Boolean =
        zcsLcdReady(context) || secondaryDisplay(context) != null

    fun getDisplayInfo(context: Context): JSONObject {
        val displays = JSONArray()
        for (d in displayManager(context).displays) {
            displays.put(displayJson(d.displayId, d.name, d.displayId == Display.DEFAULT_DISPLAY, "android"))
        }
        val zcs = zcsLcdReady(context)
        if (zcs) {
            val (w, h) = ZcsSdkHolder.getLcdScreenSize()
            displays.put(displayJson(Display.INVALID_DISPLAY, "ZCS customer LCD ${w}x$h", false, "zcs"))
        }
        val secondary = secondaryDisplay(context)
        val info = JSONObject()
            .put("displays", displays)
            .put("count", displays.length())
            .put("hasSecondary", zcs || secondary != null)
            .put("zcsSdk", ZcsSdkHolder.isAvailable())
        if (secondary != null) {
            info.put("secondaryDisplayId", secondary.displayId).put("secondaryName", secondary.name)
        }
        return info
    }

    /**
     * The cart goes to the ZCS LCD as a bitmap when the SDK is up, else to the Android secondary
     * display.
     */
    fun showCart(activity: Activity, payload: JSONObject, callback: (Boolean, String?) -> Unit) {
        if (zcsLcdReady(activity)) {
            val (w, h) = ZcsSdkHolder.getSecondaryScreenSize()
            val ret = ZcsSdkHolder.sys()?.showLcdBitmap(ZcsCartRenderer.render(payload, w, h)) ?: -1
            if (ret == 0) callback(true, null) else callback(false, "ZCS customer LCD failed: $ret")
            return
        }
        val display = secondaryDisplay(activity)
            ?: return callback(false, "No customer display: no ZCS LCD and no secondary display")
        onUiThread(activity, callback) {
            val p = presentationOn(activity, display)
            val metrics = p.context.resources.displayMetrics
            p.contentAs { ImageView(it) }
                .setImageBitmap(ZcsCartRenderer.render(payload, metrics.widthPixels, metrics.heightPixels))
            "presentation_cart"
        }
    }

    /** Showing again redraws the cart in place. */
    fun updateCart(activity: Activity, payload: JSONObject, callback: (Boolean, String?) -> Unit) =
        showCart(activity, payload, callback)

    fun showHtml(activity: Activity, html: String, callback: (Boolean, String?) -> Unit) {
        val display = secondaryDisplay(activity)
            ?: return callback(false, "No secondary display for the customer page")
        onUiThread(activity, callback) {
            presentationOn(activity, display)
                .contentAs { WebView(it).apply { settings.javaScriptEnabled = true } }
                .loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
            null
        }
    }

    /** Showing again loads the new page into the WebView already shown. */
    fun updateHtml(activity: Activity, html: String, callback: (Boolean, String?) -> Unit) =
        showHtml(activity, html, callback)

    /** Dismisses the presentation and clears the ZCS LCD. */
    fun hide(callback: (Boolean) -> Unit) {
        val work = Runnable {
            val ok = try {
                presentation?.dismiss()
                presentation = null
                (ZcsSdkHolder.sys()?.clearLcd() ?: 0) == 0
            } catch (e: Exception) {
                Log.w(TAG, "hide failed", e)
                false
            }
            callback(ok)
        }
        if (Looper.myLooper() == Looper.getMainLooper()) work.run() else mainHandler.post(work)
    }

    private fun displayJson(id: Int, name: String, isDefault: Boolean, source: String) =
        JSONObject().put("displayId", id).put("name", name).put("isDefault", isDefault).put("source", source)

    private fun displayManager(context: Context) =
        context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager

    private fun secondaryDisplay(context: Context): Display? =
        displayManager(context).getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull()

    private fun zcsLcdReady(context: Context): Boolean =
        ZcsSdkHolder.isLikelyZcsDevice() && ZcsSdkHolder.ensureInit(context) &&
            ZcsSdkHolder.getLcdScreenSize() != (0 to 0)

    /** Runs [work] on the UI thread; it returns the mode for a successful callback. */
    private fun onUiThread(activity: Activity, callback: (Boolean, String?) -> Unit, work: () -> String?) {
        activity.runOnUiThread {
            val mode = try {
                work()
            } catch (e: Exception) {
                Log.w(TAG, "customer display failed", e)
                return@runOnUiThread callback(false, e.message ?: "Customer display failed")
            }
            callback(true, mode)
        }
    }

    /** The presentation already on [display], or a new one shown there. */
    private fun presentationOn(activity: Activity, display: Display): Presentation {
        presentation?.takeIf { it.isShowing && it.display.displayId == display.displayId }?.let { return it }
        presentation?.dismiss()
        return Presentation(activity, display).also {
            it.show()
            presentation = it
        }
    }

    /** The presentation's content when it is a [V], else a new one set as its content. */
    private inline fun <reified V : View> Presentation.contentAs(create: (Context) -> V): V =
        findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) as? V
            ?: create(context).also { setContentView(it) }
}
