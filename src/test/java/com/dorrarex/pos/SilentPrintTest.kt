/*
 * Tests the SilentPrint module through the React host: the printer list, the default printer,
 * paper width priority, and receipts laid out as text on the ZCS printer. It also covers HTML
 * rendered in an offscreen WebView and printed as a bitmap, and raw ESC/POS bytes. With the
 * terminal taken away, HTML and ESC/POS go to a woyou AIDL printer service bound through
 * Robolectric. A service that raises exceptions ends in NO_PRINTER.
 */
package com.dorrarex.pos

import android.app.Activity
import android.content.ComponentName
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.facebook.react.bridge.JavaOnlyArray
import com.zcs.sdk.DriverManager
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import woyou.aidlservice.jiuiv5.ICallback
import woyou.aidlservice.jiuiv5.IWoyouService

@RunWith(RobolectricTestRunner::class)
class SilentPrintTest : AppTestBase() {
    /**
     * A device's woyou printer service, bound through Robolectric as the device would bind it. It
     * reports each command's result through the callback, or an exception when out of paper.
     */
    class WoyouService : IWoyouService.Stub() {
        /**
         * Every command in order, so tests can check the full sequence sent to the service.
         */
        val calls = mutableListOf<String>()
        var outOfPaper = false
        private fun run(call: String, callback: ICallback?) {
            calls += call
            // A null callback is skipped; with outOfPaper set, every command reports
            // onRaiseException instead of success.
            if (outOfPaper) callback?.onRaiseException(-1, "out of paper") else callback?.onRunResult(true)
        }
        override fun printerInit(callback: ICallback?) = run("init", callback)
        override fun setAlignment(alignment: Int, callback: ICallback?) = run("align $alignment", callback)
        /**
         * Logs the bitmap size, which follows from the page height the test reports.
         */
        override fun printBitmap(bitmap: Bitmap, callback: ICallback?) = run("bitmap ${bitmap.width}x${bitmap.height}", callback)
        override fun lineWrap(n: Int, callback: ICallback?) = run("wrap $n", callback)
        override fun sendRAWData(data: ByteArray, callback: ICallback?) = run("raw ${String(data)}", callback)
    }

    private val print get() = module<SilentPrintModule>("SilentPrint")

    /**
     * Two items, one not taxable, plus a discount, two tax lines and a partial credit payment, so
     * amountDue is 6.3 − 2.0 = 4.3.
     */
    private val receipt = """
        {"businessName":"Dorra Mart","receiptNumber":"R-1001","createdAt":"2026-12-01T10:15:00Z",
         "cashierName":"Kofi","customerName":"Ama",
         "items":[{"name":"Bread","quantity":2,"total":5.0},
                  {"name":"Water","quantity":1,"total":1.5,"isTaxable":false}],
         "subtotal":6.5,"discount":0.5,"tax":0.3,
         "taxBreakdown":[{"name":"VAT","amount":0.2},{"name":"NHIL","amount":0.1}],
         "total":6.3,"paymentMethod":"credit","amountPaid":2.0,"amountDue":4.3,"receiptId":"abc123"}
    """.trimIndent()

    /**
     * Robolectric hands this instance to any bind of the woyou service's component name.
     */
    private fun bindWoyouService(): WoyouService = WoyouService().also {
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.WoyouService"), it
        )
    }

    /**
     * The names from the resolved printer array, in the order the module listed them.
     */
    private fun names(promise: RecordingPromise): List<String> {
        val printers = promise.value as JavaOnlyArray
        return (0 until printers.size()).map { printers.getMap(it).getString("name") }
    }

    /**
     * Depth-first search of the activity's view tree for the WebView the module adds to render
     * HTML; null once it is removed.
     */
    private fun offscreenWebView(activity: Activity): WebView? {
        fun find(view: View): WebView? = view as? WebView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(activity.window.decorView)
    }

    /**
     * The page status as evaluateJavascript delivers it: a JSON string holding a JSON object, so
     * quotes are escaped twice. It reports ready, height 400, bad false and no images.
     */
    private val readyPage = "\"{\\\"ready\\\":true,\\\"height\\\":400,\\\"bad\\\":false,\\\"imgs\\\":0}\""

    /**
     * Starts a print while a slow job ahead in the ZCS printer's queue holds it: the UI thread stays
     * free and the print waits for the printer, then settles.
     */
    private fun printWhileZcsBusy(start: () -> RecordingPromise): RecordingPromise {
        // The latch blocks the printer's single-thread executor, so the print's own job must queue
        // behind it.
        val busy = CountDownLatch(1)
        DriverManager.getInstance().singleThreadExecutor.execute { busy.await() }
        try {
            val promise = start()
            // After a second of looper time the promise must still be open: the print waits on the
            // executor without blocking the main thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertFalse(promise.settled)
            busy.countDown()
            idleUntil { promise.settled }
            return promise
        } finally {
            // Released again in finally, so a failed assertion never leaves the executor blocked.
            busy.countDown()
        }
    }

    /** Calls printHtml and, for each render, plays the page: it loads, then reports its height. */
    private fun playHtmlPrint(activity: Activity, renders: Int): RecordingPromise {
        val promise = RecordingPromise()
        print.printHtml("<p>Total GH₵ 6.30</p>", null, 384, promise)
        // Tests pass 2 renders where no printer takes the job, and 1 where one does.
        repeat(renders) {
            idleUntil { offscreenWebView(activity) != null }
            val page = offscreenWebView(activity)!!
            assertTrue(shadowOf(page).lastLoadDataWithBaseURL.data.contains("<p>Total GH₵ 6.30</p>"))
            // Fires the load finish by hand, after which the module polls the page status through
            // evaluateJavascript.
            shadowOf(page).webViewClient.onPageFinished(page, "https://pos.example/")
            idleUntil { shadowOf(page).lastEvaluatedJavascriptCallback != null }
            // Answers the poll as a ready page; the pass ends once the WebView is gone from the
            // view tree.
            shadowOf(page).lastEvaluatedJavascriptCallback.onReceiveValue(readyPage)
            idleUntil { offscreenWebView(activity) == null }
        }
        return promise
    }

    /**
     * Plays the renders, then waits for the promise to settle.
     */
    private fun printHtml(activity: Activity, renders: Int) = playHtmlPrint(activity, renders).also { p -> idleUntil { p.settled } }

    @Test
    fun listPrintersNamesEachPrinterOnce() {
        startMainActivity()
        call { print.setDefaultPrinter("LocalPrinter", it) }
        // Each name appears once: the saved default adds no duplicate, and the ZCS printer is
        // listed only while the terminal is present.
        assertEquals(listOf("Built-in / Local Printer", "LocalPrinter", "ZCS Built-in Printer"), names(call { print.listPrinters(it) }))

        call { print.setDefaultPrinter("Kitchen", it) }
        takeTerminalAway()
        assertEquals(listOf("Built-in / Local Printer", "LocalPrinter", "Kitchen"), names(call { print.listPrinters(it) }))
    }

    @Test
    fun defaultPrinterIsStoredTrimmed() {
        startMainActivity()
        // Surrounding spaces are trimmed before the name is saved.
        assertEquals(true, call { print.setDefaultPrinter("  Front counter ", it) }.map["success"])
        assertEquals("Front counter", call { print.getDefaultPrinter(it) }.value)
    }

    /** The width priority: manual, then detected, then the saved width. */
    @Test
    fun paperWidthIsDetectedSnappedAndOverridden() {
        startMainActivity()
        // Four seconds of looper time let the delayed ZCS SDK init run, so the printer's width can
        // be detected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        idleUntil { ZcsSdkHolder.isAvailable() }
        assertEquals(384, call { print.getPaperWidth(it) }.value)
        assertEquals(384, call { print.detectPaperWidth(it) }.value)
        // Manual widths snap: 500 gives 384 and 700 gives 576, and the manual value then wins over
        // detection.
        assertEquals(384, call { print.setPaperWidth(500, it) }.value)
        assertEquals(576, call { print.setPaperWidth(700, it) }.value)
        assertEquals(576, call { print.getPaperWidth(it) }.value)
        assertEquals(576, call { print.detectPaperWidth(it) }.value)
        // Clearing the manual width falls back to the detected 384.
        assertEquals(384, call { print.clearManualPaperWidth(it) }.value)

        call { print.setPaperWidth(576, it) }
        takeTerminalAway()
        // Without the terminal nothing is detected, so clearing falls back to the saved 576.
        assertEquals(576, call { print.clearManualPaperWidth(it) }.value)
    }

    @Test
    fun receiptPrintsOnTheZcsPrinter() {
        startMainActivity()
        // Each receipt becomes one ZCS job, recorded line by line as font size, alignment, weight
        // and text.
        assertEquals("zcs_native", call { print.printReceipt(receipt, null, 384, it) }.map["mode"])
        val job = printer.printedJobs.single()
        assertEquals("text 26 ALIGN_CENTER BOLD: Dorra Mart", job[0])
        // At 384 dots, label and amount sit on separate lines with opposite alignment; taxable
        // items carry an asterisk, and the QR code ends with the receipt ID.
        assertTrue(job.containsAll(listOf(
            "text 14 ALIGN_NORMAL NORMAL: Bread x2 *",
            "text 14 ALIGN_OPPOSITE NORMAL: GH₵ 5.00",
            "text 12 ALIGN_NORMAL NORMAL: * = taxable item",
            "text 14 ALIGN_OPPOSITE NORMAL: -GH₵ 0.50",
            "text 14 ALIGN_NORMAL NORMAL: VAT",
            "text 14 ALIGN_NORMAL NORMAL: NHIL",
            "text 16 ALIGN_OPPOSITE BOLD: GH₵ 6.30",
            "text 16 ALIGN_NORMAL BOLD: Balance due",
            "text 16 ALIGN_OPPOSITE BOLD: GH₵ 4.30",
            "qr 120x120 ALIGN_CENTER: https://pos.acme-labs.example/receipts/verify/abc123",
        )))
        // Receipt text that is not valid JSON rejects with NATIVE_PRINT_FAILED.
        assertEquals("NATIVE_PRINT_FAILED", call { print.printReceipt("{not json", null, 384, it) }.code)
    }

    @Test
    fun wideReceiptPutsLabelAndAmountOnOneRow() {
        startMainActivity()
        call { print.printReceipt(receipt, null, 576, it) }
        val job = printer.printedJobs.single()
        // At 576 dots the font grows (14 to 21, 16 to 24), and label and amount share one row
        // padded with spaces.
        assertTrue(job.contains("text 21 ALIGN_NORMAL NORMAL: Bread x2 *" + " ".repeat(30) + "GH₵ 5.00"))
        assertTrue(job.contains("text 24 ALIGN_NORMAL BOLD: Balance due" + " ".repeat(29) + "GH₵ 4.30"))
    }

    @Test
    fun htmlPrintsAsABitmapOnZcsElseOnWoyouElseNoPrinter() {
        val activity = startMainActivity()
        // The ZCS path prints the page once as a bitmap, 384 wide and 400 tall from the reported
        // height.
        assertEquals("zcs_printer", printWhileZcsBusy { playHtmlPrint(activity, renders = 1) }.map["mode"])
        assertEquals(listOf("bitmap 384x400 ALIGN_NORMAL"), printer.printedJobs.single())

        takeTerminalAway()
        // With neither terminal nor service, no printer takes the job.
        assertEquals("NO_PRINTER", printHtml(activity, renders = 2).code)

        val woyou = bindWoyouService()
        assertEquals("sunmi", printHtml(activity, renders = 1).map["mode"])
        // The woyou sequence: init, alignment 1, the bitmap, then wrap 3.
        assertEquals(listOf("init", "align 1", "bitmap 384x400", "wrap 3"), woyou.calls)
        woyou.outOfPaper = true
        // A service that raises exceptions counts as no printer.
        assertEquals("NO_PRINTER", printHtml(activity, renders = 2).code)
    }

    @Test
    fun htmlShownUndecodedIsReloadedAndPrintedOnce() {
        val activity = startMainActivity()
        val promise = RecordingPromise()
        print.printHtml("<p>Total GH₵ 6.30</p>", null, 384, promise)
        idleUntil { offscreenWebView(activity) != null }
        val page = offscreenWebView(activity)!!
        shadowOf(page).webViewClient.onPageFinished(page, "https://pos.example/")
        idleUntil { shadowOf(page).lastEvaluatedJavascriptCallback != null }
        val undecoded = shadowOf(page).lastEvaluatedJavascriptCallback
        // The first poll reports the page as not ready and bad; the test then fires a second load
        // finish for the reload.
        undecoded.onReceiveValue("\"{\\\"ready\\\":false,\\\"bad\\\":true}\"")
        shadowOf(page).webViewClient.onPageFinished(page, "https://pos.example/")
        // Every poll that follows the reload is answered as a decoded page.
        val answered = mutableSetOf<Any>(undecoded)
        // Forty 50 ms steps give two seconds of looper time; the set makes sure each new poll
        // callback is answered only once.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            shadowOf(page).lastEvaluatedJavascriptCallback?.takeIf { answered.add(it) }?.onReceiveValue(readyPage)
        }
        idleUntil { promise.settled }
        // The reload must not lead to a second print job.
        assertEquals(1, printer.printedJobs.size)
    }

    @Test
    fun escPosBytesGoToZcsElseToTheWoyouService() {
        val woyou = bindWoyouService()
        startMainActivity()
        // On ZCS the ESC/POS bytes print as one raw job, again queued behind the busy executor.
        assertEquals("zcs_escpos", printWhileZcsBusy { RecordingPromise().also { print.printEscPos("\u001b@Hello\n", null, it) } }.map["mode"])
        assertEquals(listOf("raw 1b4048656c6c6f0a"), printer.printedJobs.single())

        takeTerminalAway()
        // Without the terminal, the same bytes go to the woyou service between init and wrap 3.
        assertEquals("sunmi_escpos", call { print.printEscPos("\u001b@Hello\n", null, it) }.map["mode"])
        assertEquals(listOf("init", "raw \u001b@Hello\n", "wrap 3"), woyou.calls)
    }
}
