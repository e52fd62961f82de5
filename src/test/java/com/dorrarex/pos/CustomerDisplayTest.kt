/*
 * Drives the CustomerDisplay module through the React host as JavaScript does, checking where
 * output lands. While the ZCS terminal is present, output goes to its customer LCD; otherwise it
 * goes to an Android presentation display added through ShadowDisplayManager. Native graphics mode
 * lets rendered cart bitmaps be compared pixel for pixel. A final test reaches the same hardware
 * through the JavaScript bridge of WebPosActivity's page.
 */
package com.dorrarex.pos

import android.app.Presentation
import android.view.Display
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.zcs.sdk.DriverManager
import java.util.function.Consumer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.internal.DisplayConfig
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CustomerDisplayTest : AppTestBase() {
    /**
     * Getters rather than stored values, so each use reads the current DriverManager instance and
     * the module from the current React context.
     */
    private val lcd get() = DriverManager.getInstance().baseSysDevice
    private val display get() = module<CustomerDisplayModule>("CustomerDisplay")

    /** An external screen that DisplayManager lists as a presentation display. */
    private fun addPresentationDisplay(): Int {
        // addDisplay alone gives a plain display; the change below makes it external with
        // FLAG_PRESENTATION, so getDisplays(DISPLAY_CATEGORY_PRESENTATION) lists it.
        val id = ShadowDisplayManager.addDisplay("w640dp-h400dp")
        val external = Consumer<DisplayConfig> {
            it.type = Display.TYPE_EXTERNAL
            it.flags = Display.FLAG_PRESENTATION
        }
        // changeDisplay is reached through reflection, with the display ID and a Consumer that
        // edits its DisplayConfig.
        ReflectionHelpers.callStaticMethod<Unit>(
            ShadowDisplayManager::class.java, "changeDisplay",
            ClassParameter.from(Int::class.javaPrimitiveType, id),
            ClassParameter.from(Consumer::class.java, external)
        )
        return id
    }

    /**
     * The cart as JavaScript would pass it; each item has quantity 1 and total is the sum of the
     * prices, e.g. 2.5 + 4.0 = 6.5.
     */
    private fun cart(vararg items: Pair<String, Double>): JavaOnlyMap = Arguments.createMap().apply {
        putString("customerName", "Ama")
        putDouble("total", items.sumOf { it.second })
        putArray("items", Arguments.createArray().apply {
            items.forEach { (name, price) ->
                pushMap(Arguments.createMap().apply {
                    putString("name", name)
                    putDouble("quantity", 1.0)
                    putDouble("unitPrice", price)
                })
            }
        })
    }

    /**
     * The same cart as JSON, so ZcsCartRenderer can render the exact bitmap the LCD is expected to
     * show.
     */
    private fun cartJson(vararg items: Pair<String, Double>) = JSONObject()
        .put("customerName", "Ama")
        .put("total", items.sumOf { it.second })
        .put("items", JSONArray(items.map { JSONObject().put("name", it.first).put("quantity", 1).put("unitPrice", it.second) }))

    /**
     * The first child of the latest dialog's content view, the same view contentAs reuses or
     * replaces.
     */
    private fun presentationContent(): Any? =
        (ShadowDialog.getLatestDialog() as Presentation).findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

    @Test
    fun displayInfoReportsTheZcsLcdThenAnAddedSecondaryDisplay() {
        startMainActivity()
        // Before any display is added, the ZCS LCD alone makes hasSecondaryDisplay true.
        assertEquals(true, call { display.hasSecondaryDisplay(it) }.value)
        var info = call { display.getDisplayInfo(it) }.map
        val displays = info["displays"] as JavaOnlyArray
        // Two entries: the default Android display, then the ZCS LCD, which getDisplayInfo appends
        // after the Android list.
        assertEquals(2, info["count"])
        assertEquals("android", displays.getMap(0).getString("source"))
        assertEquals(true, (displays.getMap(0) as JavaOnlyMap)["isDefault"])
        assertEquals("zcs", displays.getMap(1).getString("source"))
        assertEquals(true, info["zcsSdk"])
        // The ZCS LCD is not a presentation display, so there is no secondaryDisplayId yet.
        assertFalse(info.containsKey("secondaryDisplayId"))

        val id = addPresentationDisplay()
        info = call { display.getDisplayInfo(it) }.map
        // Three now: default, added and ZCS; the added display is the first presentation display,
        // so its ID is reported.
        assertEquals(3, info["count"])
        assertEquals(id, info["secondaryDisplayId"])

        // With the terminal gone, only the presentation display keeps hasSecondary true; once it
        // is removed, both calls report false.
        takeTerminalAway()
        assertEquals(true, call { display.hasSecondaryDisplay(it) }.value)
        ShadowDisplayManager.removeDisplay(id)
        assertEquals(false, call { display.hasSecondaryDisplay(it) }.value)
        assertEquals(false, call { display.getDisplayInfo(it) }.map["hasSecondary"])
    }

    @Test
    fun cartIsDrawnOnTheZcsLcdElseOnTheSecondaryDisplay() {
        // Before any activity is started, the module rejects with NO_ACTIVITY.
        assertEquals("NO_ACTIVITY", call { display.showCart(cart("Tea" to 1.0), it) }.code)
        startMainActivity()
        val shown = call { display.showCart(cart("Bread" to 2.5, "Milk" to 4.0), it) }
        // On the ZCS path the hardware passes no mode, so zcs_cart is the module's own default.
        assertEquals("zcs_cart", shown.map["mode"])
        val bitmap = lcd.lcdBitmap
        // The bitmap is rendered at the size the terminal reports, here 480 by 320.
        assertEquals(480 to 320, bitmap.width to bitmap.height)
        assertTrue(bitmap.sameAs(ZcsCartRenderer.render(cartJson("Bread" to 2.5, "Milk" to 4.0), 480, 320)))
        // Shows that the comparison can fail: an empty cart draws differently.
        assertFalse(bitmap.sameAs(ZcsCartRenderer.render(cartJson(), 480, 320)))

        val updated = call { display.updateCart(cart("Bread" to 2.5, "Milk" to 4.0, "Eggs" to 3.0), it) }
        // updateCart redraws the same LCD, and the module labels it zcs_cart_update.
        assertEquals("zcs_cart_update", updated.map["mode"])
        assertTrue(lcd.lcdBitmap.sameAs(
            ZcsCartRenderer.render(cartJson("Bread" to 2.5, "Milk" to 4.0, "Eggs" to 3.0), 480, 320)))

        takeTerminalAway()
        // With no ZCS terminal and no presentation display, the hardware's failure surfaces as
        // SHOW_FAILED.
        assertEquals("SHOW_FAILED", call { display.showCart(cart("Tea" to 1.0), it) }.code)
        addPresentationDisplay()
        // Now the cart is drawn as a bitmap into an ImageView on the presentation.
        assertEquals("presentation_cart", call { display.showCart(cart("Tea" to 1.0), it) }.map["mode"])
        assertTrue((presentationContent() as ImageView).drawable != null)
    }

    @Test
    fun htmlGoesIntoTheWebViewOfThePresentation() {
        startMainActivity()
        // HTML has no ZCS path, so it fails before a presentation display exists, even with the
        // terminal present.
        assertEquals("SHOW_FAILED", call { display.show("<p>Welcome</p>", it) }.code)
        addPresentationDisplay()
        // showHtml passes a null mode, which the module reports as hardware.
        assertEquals("hardware", call { display.show("<p>Welcome</p>", it) }.map["mode"])
        val webView = presentationContent() as WebView
        assertEquals("<p>Welcome</p>", shadowOf(webView).lastLoadDataWithBaseURL.data)

        assertEquals("hardware_update", call { display.update("<p>Total 6.50</p>", it) }.map["mode"])
        // The update keeps the same WebView, because contentAs finds a WebView already in the
        // content.
        assertSame(webView, presentationContent())
        assertEquals("<p>Total 6.50</p>", shadowOf(webView).lastLoadDataWithBaseURL.data)
    }

    @Test
    fun hideDismissesThePresentationAndClearsTheLcd() {
        startMainActivity()
        addPresentationDisplay()
        // The cart leaves an ImageView in the presentation; show then sets a WebView as the
        // content of the same presentation.
        call { display.showCart(cart("Tea" to 1.0), it) }
        call { display.show("<p>Welcome</p>", it) }
        val presentation = ShadowDialog.getLatestDialog()
        assertTrue(presentation.isShowing)

        // hide does both jobs: the presentation is dismissed and the LCD bitmap is cleared to
        // null.
        assertEquals(true, call { display.hide(it) }.map["success"])
        assertFalse(presentation.isShowing)
        assertNull(lcd.lcdBitmap)
    }

    /** The web POS page reaches the same calls through window.DorraRexCustomerDisplay. */
    @Test
    fun webPosPageBridgeDrivesTheCustomerDisplay() {
        // WebPosActivity's page lives in a WebView, the first content child, with the bridge
        // registered as a JavaScript interface.
        val activity = Robolectric.buildActivity(WebPosActivity::class.java).setup().get()
        val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        val bridge = shadowOf(webView).getJavascriptInterface("DorraRexCustomerDisplay") as CustomerDisplayWebBridge
        // Bridge methods return plain values: a Boolean, and getDisplayInfo as JSON text.
        assertTrue(bridge.hasSecondaryDisplay())
        assertEquals(true, JSONObject(bridge.getDisplayInfo()).getBoolean("zcsSdk"))

        addPresentationDisplay()
        bridge.show("<p>Welcome</p>")
        val pageView = presentationContent() as WebView
        bridge.update("<p>Total 2.00</p>")
        assertEquals("<p>Total 2.00</p>", shadowOf(pageView).lastLoadDataWithBaseURL.data)
        bridge.hide()
        // hide through the bridge dismisses the presentation as well.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
