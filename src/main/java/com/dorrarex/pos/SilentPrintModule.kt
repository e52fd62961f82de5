/*
 * A React Native native module that prints receipts silently on POS hardware. The module tries
 * several backends in turn. printReceipt passes receipt JSON to ZcsReceiptPrinter on a worker
 * thread. printHtml renders HTML in an offscreen WebView to a bitmap, tries the ZCS SDK and then
 * the Sunmi AIDL service, and retries once. printEscPos sends raw bytes to ZCS, then Sunmi, then
 * serial device files. Paper width is 384 or 576 dots, resolved from a manual setting, ZCS
 * detection, the request, or the stored value. The Sunmi binding is made at construction and
 * released in invalidate, and worker threads read the shared service reference.
 */
package com.dorrarex.pos

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.Layout
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.zcs.sdk.print.PrnStrFormat
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import woyou.aidlservice.jiuiv5.ICallback
import woyou.aidlservice.jiuiv5.IWoyouService

class SilentPrintModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  private val tag = "SilentPrint"
  /**
   * Used for the delays between render and poll steps, and to settle printReceipt's promise back
   * on the main thread.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  @Volatile
  private var woyouService: IWoyouService? = null
  /**
   * Set while a bind is pending so that ensureSunmiBound does not bind twice. It is cleared by
   * either callback or by a failed bind, which lets a later call try again.
   */
  private var connecting = false

  /**
   * Lazy, so the preferences file is opened on first use rather than at module construction.
   */
  private val prefs by lazy {
    reactContext.getSharedPreferences("dorrarex_pos_print", Context.MODE_PRIVATE)
  }

  /**
   * The same instance must be passed to bindService and unbindService for the unbind to match the
   * bind.
   */
  private val connection = object : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
      woyouService = IWoyouService.Stub.asInterface(service)
      connecting = false
    }

    override fun onServiceDisconnected(name: ComponentName?) {
      woyouService = null
      connecting = false
    }
  }

  init {
    // Binding is asynchronous, so woyouService may still be null when the first print arrives.
    // printEscPos waits 400 ms in that case.
    ensureSunmiBound()
  }

  /**
   * JavaScript looks the module up under this name.
   */
  override fun getName(): String = "SilentPrint"

  override fun invalidate() {
    // The binding is released when React tears the module down, so a reload does not leak it.
    try {
      // unbindService throws IllegalArgumentException when the connection was never bound, for
      // example after a failed bind. That exception is swallowed here.
      reactContext.unbindService(connection)
    } catch (_: Exception) {
    }
  }

  /**
   * Null when no activity is in the foreground. The HTML and ESC/POS paths reject with NO_ACTIVITY
   * in that case.
   */
  private fun activityOrNull(): Activity? = reactApplicationContext.currentActivity

  private fun ensureSunmiBound() {
    // This is a no-op when the service is already connected or a bind is in flight.
    if (woyouService != null || connecting) return
    connecting = true
    try {
      val intent = Intent().apply {
        // An explicit package is required because Android rejects implicit service intents. Such a
        // rejection would land in the catch below.
        setPackage("woyou.aidlservice.jiuiv5")
        action = "woyou.aidlservice.jiuiv5.IWoyouService"
      }
      // False means the service could not be found or bound. Clearing connecting lets the next
      // print attempt the bind again.
      if (!reactContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
        connecting = false
      }
    } catch (_: Exception) {
      connecting = false
    }
  }

  /**
   * Entries are deduplicated by name, not id. For example, a saved default named "LocalPrinter" is
   * dropped because the fixed entry already uses that name.
   */
  @ReactMethod
  fun listPrinters(promise: Promise) {
    val printers = Arguments.createArray()
    val seen = mutableSetOf<String>()

    fun add(id: String, name: String, kind: String) {
      if (seen.contains(name)) return
      seen.add(name)
      printers.pushMap(
        Arguments.createMap().apply {
          putString("id", id)
          putString("name", name)
          putString("type", kind)
        }
      )
    }

    add("built-in", "Built-in / Local Printer", "built-in")
    add("local-printer", "LocalPrinter", "built-in")
    // The ZCS entry appears only when the SDK initialises on this call.
    if (ZcsSdkHolder.ensureInit(reactContext)) {
      add("zcs-builtin", "ZCS Built-in Printer", "zcs")
    }

    val saved = prefs.getString(KEY_DEFAULT_PRINTER, null)
    // A blank saved name, which setDefaultPrinter allows after trimming, is not listed.
    if (!saved.isNullOrBlank()) {
      add("saved", saved, "saved")
    }

    promise.resolve(printers)
  }

  @ReactMethod
  fun setDefaultPrinter(printerName: String, promise: Promise) {
    // The name is trimmed before storing, so " Kitchen " and "Kitchen" are saved as the same
    // value.
    prefs.edit().putString(KEY_DEFAULT_PRINTER, printerName.trim()).apply()
    promise.resolve(Arguments.createMap().apply { putBoolean("success", true) })
  }

  @ReactMethod
  fun getDefaultPrinter(promise: Promise) {
    // Resolves an empty string when no default has been saved.
    promise.resolve(prefs.getString(KEY_DEFAULT_PRINTER, "") ?: "")
  }

  @ReactMethod
  fun getPaperWidth(promise: Promise) {
    // Passing 0 means no requested width can win. This may also run ZCS detection and store its
    // result.
    promise.resolve(resolvePaperWidthPx(0))
  }

  @ReactMethod
  fun detectPaperWidth(promise: Promise) {
    // A manual width always wins over hardware detection.
    if (prefs.getBoolean(KEY_PAPER_MANUAL, false)) {
      promise.resolve(resolvePaperWidthPx(0))
      return
    }
    val detected = ZcsSdkHolder.detectPrinterPaperWidthPx(reactContext)
    if (detected != null) {
      // The detected width is stored so that later fallbacks in resolvePaperWidthPx use it when
      // detection fails.
      prefs.edit().putInt(KEY_PAPER_WIDTH, detected).apply()
      promise.resolve(detected)
    } else {
      promise.resolve(resolvePaperWidthPx(0))
    }
  }

  @ReactMethod
  fun setPaperWidth(dots: Int, promise: Promise) {
    // Snaps to the two supported widths: 576 or more becomes 576, and anything else becomes 384.
    // For example, 500 becomes 384 and 600 becomes 576.
    val paper = if (dots >= 576) 576 else 384
    prefs.edit()
      .putInt(KEY_PAPER_WIDTH, paper)
      .putBoolean(KEY_PAPER_MANUAL, true)
      .apply()
    promise.resolve(paper)
  }

  @ReactMethod
  fun clearManualPaperWidth(promise: Promise) {
    // The stored width is kept. The next resolve retries detection and falls back to that stored
    // value.
    prefs.edit().remove(KEY_PAPER_MANUAL).apply()
    promise.resolve(resolvePaperWidthPx(0))
  }

  /**
   * The order of precedence is: manual stored width, then detected width, then a requested 384 or
   * 576, then the stored width. For example, with manual off, detection null, a request of 0 and a
   * stored 576, the result is 576.
   */
  private fun resolvePaperWidthPx(requestedPx: Int): Int {
    val manual = prefs.getBoolean(KEY_PAPER_MANUAL, false)
    if (manual) {
      var saved = prefs.getInt(KEY_PAPER_WIDTH, 384)
      // A manual value outside the two widths, which setPaperWidth never writes, is read as 384.
      if (saved != 384 && saved != 576) {
        saved = 384
      }
      return saved
    }
    val detected = ZcsSdkHolder.detectPrinterPaperWidthPx(reactContext)
    if (detected != null) {
      prefs.edit().putInt(KEY_PAPER_WIDTH, detected).apply()
      return detected
    }
    if (requestedPx == 384 || requestedPx == 576) {
      return requestedPx
    }
    val saved = prefs.getInt(KEY_PAPER_WIDTH, 384)
    return if (saved == 576) 576 else 384
  }

  @ReactMethod
  fun printReceipt(
    receiptJson: String,
    printerName: String?,
    paperWidthPx: Int,
    promise: Promise
  ) {
    // A valid requested width is used directly, even when a manual width is set. Any other value,
    // such as 0 or 400, goes through resolvePaperWidthPx.
    val width = if (paperWidthPx == 384 || paperWidthPx == 576) {
      paperWidthPx
    } else {
      resolvePaperWidthPx(0)
    }

    // The print runs on its own thread, and the outcome is posted back through mainHandler.
    Thread {
      try {
        val ok = ZcsReceiptPrinter.print(reactContext, receiptJson, width)
        mainHandler.post {
          if (ok) {
            resolve(promise, "zcs_native", silent = true)
          } else {
            promise.reject("NATIVE_PRINT_FAILED", "ZCS native receipt print failed")
          }
        }
      } catch (e: Exception) {
        Log.e(tag, "printReceipt crashed", e)
        mainHandler.post {
          promise.reject("NATIVE_PRINT_FAILED", e.message ?: "Native print error", e)
        }
      } catch (e: Error) {
        Log.e(tag, "printReceipt hard failure", e)
        mainHandler.post {
          promise.reject("NATIVE_PRINT_FAILED", e.message ?: "Native print error")
        }
      }
    }.start()
  }

  @ReactMethod
  fun printHtml(
    html: String,
    printerName: String?,
    paperWidthPx: Int,
    promise: Promise
  ) {
    val activity = activityOrNull()
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "No activity available for printing")
      return
    }

    // Unlike printReceipt, a manual width overrides the requested width here, because
    // resolvePaperWidthPx checks the manual setting first.
    val renderWidth = resolvePaperWidthPx(
      if (paperWidthPx == 384 || paperWidthPx == 576) paperWidthPx else 0
    )
    Log.i(tag, "printHtml paper=${renderWidth}px manual=${prefs.getBoolean(KEY_PAPER_MANUAL, false)}")

    // WebView and view work must run on the UI thread.
    activity.runOnUiThread {
      ensureSunmiBound()
      ZcsSdkHolder.ensureInit(reactContext)
      // Set printer mode before rendering
      ZcsSdkHolder.applyPrinterPaperMode(renderWidth)
      attemptHtmlBitmapPrint(activity, html, renderWidth, promise, attempt = 0)
    }
  }

  /**
   * Renders the HTML, then tries ZCS, then Sunmi with a bitmap fitted to the paper. If both fail,
   * it re-initialises the ZCS SDK and tries one more time before rejecting. attempt 0 starts at
   * once and attempt 1 starts after 300 ms.
   */
  private fun attemptHtmlBitmapPrint(
    activity: Activity,
    html: String,
    renderWidth: Int,
    promise: Promise,
    attempt: Int
  ) {
    mainHandler.postDelayed({
      renderHtmlToBitmap(activity, html, renderWidth) { bitmap ->
        // The printers are waited on, so the bitmap is printed off the UI thread.
        Thread {
          when {
            // printBitmapZcs blocks this worker for at least the time the ZCS job takes, which is
            // up to 45 s before it gives up.
            bitmap != null && printBitmapZcs(bitmap, renderWidth) -> {
              bitmap.recycle()
              resolve(promise, "zcs_printer", silent = true)
            }
            bitmap != null -> {
              val sunmi = woyouService
              // renderWidth is already 384 or 576. This differs from renderWidth only when a
              // manual or newly detected width says otherwise.
              val targetPx = resolvePaperWidthPx(renderWidth)
              // A resized copy is a separate bitmap, so both copies are recycled in the branches
              // below.
              val printBitmap = if (bitmap.width != targetPx) {
                fitBitmapToPaper(bitmap, targetPx)
              } else {
                bitmap
              }
              if (sunmi != null && printBitmapSunmi(sunmi, printBitmap)) {
                if (printBitmap != bitmap) printBitmap.recycle()
                bitmap.recycle()
                resolve(promise, "sunmi", silent = true)
              } else {
                if (printBitmap != bitmap) printBitmap.recycle()
                bitmap.recycle()
                // attempt < 1 allows exactly two attempts, numbered 0 and 1.
                if (attempt < 1) {
                  Log.w(tag, "Receipt bitmap print failed (attempt ${attempt + 1}), retrying...")
                  ZcsSdkHolder.resetInit()
                  ZcsSdkHolder.ensureInit(reactContext)
                  // This call happens on a worker thread, but the render is posted through
                  // mainHandler, so WebView work stays on the main thread.
                  attemptHtmlBitmapPrint(activity, html, renderWidth, promise, attempt + 1)
                } else {
                  promise.reject(
                    "NO_PRINTER",
                    "Built-in printer could not print receipt image. " +
                      "Confirm 58mm or 80mm in Settings, then rebuild the app."
                  )
                }
              }
            }
            attempt < 1 -> {
              Log.w(tag, "Receipt bitmap print failed (attempt ${attempt + 1}), retrying...")
              ZcsSdkHolder.resetInit()
              ZcsSdkHolder.ensureInit(reactContext)
              attemptHtmlBitmapPrint(activity, html, renderWidth, promise, attempt + 1)
            }
            else -> {
              // This is reached when rendering gave no bitmap on both attempts.
              promise.reject(
                "NO_PRINTER",
                "Could not render receipt image. " +
                  "Confirm 58mm or 80mm in Settings, then rebuild the app."
              )
            }
          }
        }.start()
      }
    }, if (attempt == 0) 0L else 300L)
  }

  private fun tryEscPosOrReject(html: String, promise: Promise) {
    promise.reject(
      "NO_PRINTER",
      "Receipt layout print failed. Rebuild the app and confirm paper width in Settings."
    )
  }

  @ReactMethod
  fun printEscPos(escposText: String, printerName: String?, promise: Promise) {
    val activity = activityOrNull()
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "No activity available for printing")
      return
    }
    activity.runOnUiThread {
      ensureSunmiBound()
      // The delay is chosen on the UI thread. A Sunmi service that is not yet bound gets 400 ms to
      // connect before the backends are tried.
      mainHandler.postDelayed({
        // The printers are waited on, so they are tried off the UI thread.
        Thread {
          // The text is sent as UTF-8. ASCII control codes stay single bytes, while non-ASCII
          // characters become multi-byte sequences.
          val data = escposText.toByteArray(Charsets.UTF_8)
          // The first backend that succeeds settles the promise, and later backends are not tried.
          if (printRawZcs(data)) {
            resolve(promise, "zcs_escpos", silent = true)
            return@Thread
          }
          val sunmi = woyouService
          if (sunmi != null && printRawSunmi(sunmi, data)) {
            resolve(promise, "sunmi_escpos", silent = true)
            return@Thread
          }
          if (trySerialEscPos(data)) {
            resolve(promise, "serial_escpos", silent = true)
            return@Thread
          }
          promise.reject(
            "NO_PRINTER",
            "No silent printer available. Configure default printer in Settings."
          )
        }.start()
      }, if (woyouService == null) 400L else 0L)
    }
  }

  private fun paperWidth(): Int = resolvePaperWidthPx(0)

  /** Align HTML receipt widths with the printer paper (58 vs 80 mm). */
  private fun coerceReceiptHtmlToWidth(html: String, targetPx: Int): String {
    // The source width is recognised from 576 markers first, then 384 markers. Without either
    // marker, the HTML is taken to be at the target width already and is returned unchanged.
    val targetMm = if (targetPx >= 576) 80 else 58
    val srcPx = when {
      html.contains("width:576px") ||
        html.contains("width: 576px") ||
        html.contains("width=576") -> 576
      html.contains("width:384px") ||
        html.contains("width: 384px") ||
        html.contains("width=384") -> 384
      else -> targetPx
    }
    if (srcPx == targetPx) return html

    val srcMm = if (srcPx < 576) 58 else 80
    // Sizes are scaled by target/source. For example, going from 384 to 576 gives 1.5, so
    // "font-size:12px" becomes "font-size:18px". Going from 576 to 384 gives about 0.667, so
    // "font-size:1px" rounds to 1, and that 1 is also the floor.
    val ratio = targetPx.toFloat() / srcPx.toFloat()

    val out = html
      .replace("${srcPx}px", "${targetPx}px")
      .replace("width=$srcPx", "width=$targetPx")
      .replace("${srcMm}mm", "${targetMm}mm")
      .replace(Regex("(font-size:|width:|height:|max-width:|max-height:)(\\d+)px")) { match ->
        val prefix = match.groupValues[1]
        val px = match.groupValues[2].toIntOrNull() ?: return@replace match.value
        "${prefix}${kotlin.math.max(1, kotlin.math.round(px * ratio).toInt())}px"
      }

    Log.i(tag, "Coerced receipt HTML ${srcPx}px -> ${targetPx}px")
    return out
  }

  /** Fit receipt bitmap to the printer paper width. */
  private fun fitBitmapToPaper(bitmap: Bitmap, paperWidthPx: Int): Bitmap {
    // Margins are cropped and the content scaled first. A plain aspect-preserving scale follows
    // only if the width still differs, for example 300x900 to 576 gives 576x1728.
    val aligned = normalizeReceiptBitmap(bitmap, paperWidthPx)
    if (aligned.width == paperWidthPx) return aligned
    val scaledHeight = (aligned.height.toFloat() * paperWidthPx / aligned.width.coerceAtLeast(1))
      .toInt()
      .coerceAtLeast(1)
    val scaled = Bitmap.createScaledBitmap(aligned, paperWidthPx, scaledHeight, true)
    // The intermediate bitmap is recycled, but the input is not. The caller keeps ownership of the
    // input.
    if (aligned !== bitmap) aligned.recycle()
    return scaled
  }

  /** Crop empty side margins and scale the content to the target width. */
  private fun normalizeReceiptBitmap(bitmap: Bitmap, targetWidth: Int): Bitmap {
    // Bitmaps under 40 px in either direction are returned as they are.
    if (bitmap.width < 40 || bitmap.height < 40) return bitmap
    var minX = bitmap.width
    var maxX = 0
    var found = false
    // Samples a grid of about 80 by 80 points. For a 576 px wide bitmap, stepX is 7.
    val stepY = (bitmap.height / 80).coerceAtLeast(1)
    val stepX = (bitmap.width / 80).coerceAtLeast(1)
    for (y in 0 until bitmap.height step stepY) {
      for (x in 0 until bitmap.width step stepX) {
        val p = bitmap.getPixel(x, y)
        val r = Color.red(p)
        val g = Color.green(p)
        val b = Color.blue(p)
        // A pixel counts as content when any channel is below 245, so near-white pixels are
        // treated as margin.
        if (r < 245 || g < 245 || b < 245) {
          found = true
          if (x < minX) minX = x
          if (x > maxX) maxX = x
        }
      }
    }
    if (!found || maxX <= minX) return bitmap
    val contentW = maxX - minX + 1
    // Content starting within 8% of the left edge and at least 92% of the target width is left
    // alone. For example, at width 576 and target 384, content from 0 to 400 passes, since 0 ≤ 46
    // and 401 ≥ 353.
    val fillsWidth = minX <= (bitmap.width * 0.08).toInt() &&
      contentW >= (targetWidth * 0.92).toInt()
    if (fillsWidth) return bitmap
    return try {
      // Otherwise the sampled content columns are cropped at full height and scaled to
      // targetWidth. For example, width 400 with content from 35 to 364 becomes a 330 px crop
      // scaled to 384.
      val cropped = Bitmap.createBitmap(bitmap, minX, 0, contentW, bitmap.height)
      val scaledHeight = (bitmap.height.toFloat() * targetWidth / contentW.coerceAtLeast(1))
        .toInt()
        .coerceAtLeast(1)
      val scaled = Bitmap.createScaledBitmap(cropped, targetWidth, scaledHeight, true)
      cropped.recycle()
      scaled
    } catch (e: Exception) {
      Log.w(tag, "normalizeReceiptBitmap failed", e)
      bitmap
    }
  }

  private fun configureWebViewForReceipt(webView: WebView) {
    // JavaScript must be on because readiness and height are measured with evaluateJavascript.
    webView.settings.javaScriptEnabled = true
    webView.settings.loadsImagesAutomatically = true
    webView.settings.blockNetworkImage = false
    webView.settings.domStorageEnabled = true
    webView.settings.allowFileAccess = true
    webView.settings.allowContentAccess = true
    webView.settings.useWideViewPort = false
    webView.settings.loadWithOverviewMode = false
    // A fixed text zoom and disabled zoom keep CSS pixels independent of the system font scale.
    webView.settings.textZoom = 100
    webView.settings.setSupportZoom(false)
    webView.settings.builtInZoomControls = false
    webView.settings.layoutAlgorithm = android.webkit.WebSettings.LayoutAlgorithm.NORMAL
    webView.settings.allowFileAccessFromFileURLs = true
    webView.settings.allowUniversalAccessFromFileURLs = true
  }

  private fun startReceiptHtmlLoad(
    webView: WebView,
    html: String,
    onDocumentReady: () -> Unit
  ) {
    configureWebViewForReceipt(webView)
    // Replaces any earlier client on this WebView. Load errors are only logged, so the page still
    // finishes and onDocumentReady still runs.
    webView.webViewClient = object : WebViewClient() {
      override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
      ) {
        Log.e(tag, "Receipt WebView error: ${error?.description} url=${request?.url}")
      }

      override fun onPageFinished(view: WebView?, url: String?) {
        // This runs on every page finish, including a reload, so onDocumentReady must tolerate
        // being called more than once.
        mainHandler.postDelayed(onDocumentReady, 120)
      }
    }
    // Relative URLs in the receipt resolve against this https base.
    webView.loadDataWithBaseURL(
      "https://pos.example/",
      html,
      "text/html",
      "UTF-8",
      null
    )
  }

  private fun printBitmapZcs(bitmap: Bitmap, targetWidth: Int): Boolean {
    // Returns false without printing when the SDK does not initialise or has no executor.
    if (!ZcsSdkHolder.ensureInit(reactContext)) {
      Log.w(tag, "ZCS SDK not initialized")
      return false
    }
    val paperPx = resolvePaperWidthPx(targetWidth)
    // The job runs on the SDK executor while the calling thread, a worker thread started by
    // attemptHtmlBitmapPrint, waits on the latch. A job that has not started within 45 s is dropped
    // and the result is false; one that has started is waited for, so its bitmap is not recycled
    // under it and no fallback prints the receipt a second time.
    val exec = ZcsSdkHolder.executor() ?: return false
    val latch = CountDownLatch(1)
    val started = AtomicBoolean(false)
    var success = false

    exec.execute {
      try {
        if (!started.compareAndSet(false, true)) return@execute
        // Without a printer the job ends with success false, and the finally block still releases
        // the latch.
        val printer = ZcsSdkHolder.driverManager()?.printer ?: return@execute
        ZcsSdkHolder.applyPrinterPaperMode(paperPx)
        val printBitmap = if (bitmap.width == paperPx) {
          bitmap
        } else {
          fitBitmapToPaper(bitmap, paperPx)
        }

        Log.i(tag, "ZCS printing bitmap ${printBitmap.width}x${printBitmap.height} on ${paperPx}px paper")

        // Bitmaps up to 2200 rows are sent whole, and taller ones are cut into 1800-row strips.
        // For example, 4000 rows become 1800, 1800 and 400.
        val chunks = sliceBitmapVertically(
          printBitmap,
          if (printBitmap.height <= 2200) printBitmap.height else 1800
        )
        for (chunk in chunks) {
          printer.setPrintAppendBitmap(chunk, Layout.Alignment.ALIGN_NORMAL)
          if (chunk !== printBitmap) chunk.recycle()
        }

        // setPrintStart returning 0 is treated as success. Any other code fails this backend.
        val printResult = printer.setPrintStart()
        success = printResult == 0
        if (!success) {
          Log.w(tag, "ZCS setPrintStart failed")
        }
        if (success && printBitmap !== bitmap) {
          try {
            printBitmap.recycle()
          } catch (_: Exception) {
          }
        }
      } catch (e: Exception) {
        Log.e(tag, "ZCS print failed", e)
        success = false
      } finally {
        latch.countDown()
      }
    }

    if (!latch.await(45, TimeUnit.SECONDS) && !started.compareAndSet(false, true)) latch.await()
    return success
  }

  // Extra CSS height below the receipt table, scaled with the paper width.
  private fun receiptHeightPadCss(paperWidthPx: Int): Int =
    Math.rint(RECEIPT_HEIGHT_PAD_CSS * (paperWidthPx.coerceAtLeast(384) / 384.0))
      .toInt()
      .coerceAtLeast(RECEIPT_HEIGHT_PAD_CSS)

  private fun measureReceiptCssHeight(
    webView: WebView,
    paperWidthPx: Int,
    onResult: (Int) -> Unit
  ) {
    val pad = receiptHeightPadCss(paperWidthPx)
    // Uses the receipt table's height plus the pad when a table.receipt exists. Otherwise it uses
    // the larger scroll height, with 120 as the floor.
    val js = """
      (function(){
        var t = document.querySelector('table.receipt');
        var h = t ? Math.ceil(t.getBoundingClientRect().height) + $pad : Math.max(
          document.body ? document.body.scrollHeight : 0,
          document.documentElement ? document.documentElement.scrollHeight : 0,
          120
        );
        return JSON.stringify({ height: h });
      })()
      """.trimIndent()
    webView.evaluateJavascript(js) { raw ->
      val cleaned = raw?.trim()?.removeSurrounding("\"")?.replace("\\\"", "\"") ?: ""
      val obj = try {
        // evaluateJavascript hands back the string JSON-quoted. Anything that does not unquote to
        // an object falls back to a height of 120.
        JSONObject(cleaned.takeIf { it.startsWith("{") } ?: "{\"height\":120}")
      } catch (_: Exception) {
        JSONObject().put("height", 120)
      }
      // The result is clamped to 120–12000, the same range captureBitmap uses.
      onResult(obj.optInt("height", 120).coerceIn(120, 12000))
    }
  }

  private fun printPlainTextZcs(text: String): Boolean {
    // Blank text, an SDK that will not initialise, or a missing executor all return false before
    // any job is queued.
    if (text.isBlank()) return false
    if (!ZcsSdkHolder.ensureInit(reactContext)) return false
    val exec = ZcsSdkHolder.executor() ?: return false
    val latch = CountDownLatch(1)
    var success = false
    exec.execute {
      try {
        val printer = ZcsSdkHolder.driverManager()?.printer ?: return@execute
        // Each line of the text is appended as its own string at text size 22, then printed with
        // one start call.
        val format = PrnStrFormat().apply {
          textSize = 22
        }
        for (line in text.lines()) {
          printer.setPrintAppendString(line, format)
        }
        val r = printer.setPrintStart()
        success = r == 0
        if (!success) {
          Log.w(tag, "ZCS plain text setPrintStart failed")
        }
      } catch (e: Exception) {
        Log.e(tag, "ZCS plain text print failed", e)
        success = false
      } finally {
        latch.countDown()
      }
    }
    // Waits at most 30 s and returns whatever the job has set by then.
    latch.await(30L, TimeUnit.SECONDS)
    return success
  }

  private fun printRawZcs(data: ByteArray): Boolean {
    // An empty payload is rejected before the SDK is touched.
    if (data.isEmpty()) return false
    if (!ZcsSdkHolder.ensureInit(reactContext)) return false
    val exec = ZcsSdkHolder.executor() ?: return false
    val latch = CountDownLatch(1)
    // As in printBitmapZcs, a job not started within 30 s is dropped and a started one waited for.
    val started = AtomicBoolean(false)
    var ok = false
    exec.execute {
      try {
        if (!started.compareAndSet(false, true)) return@execute
        val printer = ZcsSdkHolder.driverManager()?.printer ?: return@execute
        // The bytes go to the printer unchanged, and a return of 0 counts as success.
        val r = printer.setPrintString(data)
        ok = r == 0
        if (!ok) Log.w(tag, "ZCS raw ESC/POS failed: $r")
      } catch (e: Exception) {
        Log.e(tag, "ZCS raw print failed", e)
        ok = false
      } finally {
        latch.countDown()
      }
    }
    if (!latch.await(30L, TimeUnit.SECONDS) && !started.compareAndSet(false, true)) latch.await()
    return ok
  }

  private fun sliceBitmapVertically(source: Bitmap, maxChunkHeight: Int): List<Bitmap> {
    // When the source fits, the list holds the source itself. Callers compare with !== so that
    // they do not recycle it.
    if (source.height <= maxChunkHeight) return listOf(source)
    val chunks = mutableListOf<Bitmap>()
    var y = 0
    while (y < source.height) {
      // The last strip takes whatever rows remain, so it may be shorter than maxChunkHeight.
      val h = maxChunkHeight.coerceAtMost(source.height - y)
      chunks.add(Bitmap.createBitmap(source, 0, y, source.width, h))
      y += h
    }
    return chunks
  }

  private fun resolve(promise: Promise, mode: String, silent: Boolean) {
    // Every silent success resolves with this shape. printHtmlViaPrintManager builds the same map
    // with silent false.
    promise.resolve(
      Arguments.createMap().apply {
        putBoolean("success", true)
        putBoolean("silent", silent)
        putString("mode", mode)
      }
    )
  }

  /**
   * True means that these calls did not throw and that the service reported no failure through the
   * callback, such as running out of paper.
   */
  private fun printBitmapSunmi(sunmi: IWoyouService, bitmap: Bitmap): Boolean {
    return try {
      // One callback is shared by all four commands, so its count must equal the number of calls.
      // An extra command without a higher count lets succeeded return before the last result.
      val cb = resultCallback(4)
      sunmi.printerInit(cb)
      sunmi.setAlignment(1, cb)
      sunmi.printBitmap(bitmap, cb)
      // Feeds three blank lines after the image.
      sunmi.lineWrap(3, cb)
      cb.succeeded()
    } catch (_: Exception) {
      false
    }
  }

  private fun printRawSunmi(sunmi: IWoyouService, data: ByteArray): Boolean {
    return try {
      // Three commands, so the callback expects three results.
      val cb = resultCallback(3)
      sunmi.printerInit(cb)
      sunmi.sendRAWData(data, cb)
      sunmi.lineWrap(3, cb)
      cb.succeeded()
    } catch (_: Exception) {
      false
    }
  }

  private fun trySerialEscPos(data: ByteArray): Boolean {
    // Candidate device files are tried in this order. Paths that do not exist are skipped.
    val devices = arrayOf(
      "/dev/ttyS0",
      "/dev/ttyS1",
      "/dev/ttyS2",
      "/dev/ttyS3",
      "/dev/ttyUSB0",
      "/dev/usb/lp0"
    )
    for (path in devices) {
      if (!File(path).exists()) continue
      try {
        // A read-write open is tried first, then a plain output stream. Failures such as a
        // permission error fall through to the next attempt.
        RandomAccessFile(path, "rw").use { it.write(data) }
        return true
      } catch (_: Exception) {
      }
      try {
        FileOutputStream(path).use { fos ->
          fos.write(data)
          fos.flush()
        }
        return true
      } catch (_: Exception) {
      }
    }
    return false
  }

  private fun printHtmlViaSunmi(html: String, sunmi: IWoyouService, promise: Promise) {
    val activity = activityOrNull()
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "No activity")
      return
    }
    // Renders at the resolved paper width and fits the result if its width differs. If the Sunmi
    // print fails, it falls back to the system print dialog.
    renderHtmlToBitmap(activity, html, paperWidth()) { bitmap ->
      val targetPx = resolvePaperWidthPx(paperWidth())
      val printBitmap = if (bitmap != null && bitmap.width != targetPx) fitBitmapToPaper(bitmap, targetPx) else bitmap
      if (printBitmap != null && printBitmapSunmi(sunmi, printBitmap)) {
        if (printBitmap !== bitmap) printBitmap.recycle()
        bitmap?.recycle()
        resolve(promise, "sunmi", silent = true)
      } else {
        if (printBitmap !== bitmap && printBitmap != null) printBitmap.recycle()
        bitmap?.recycle()
        // The fallback is not silent, and its result reports mode "preview".
        printHtmlViaPrintManager(html, null, promise)
      }
    }
  }

  private fun printHtmlViaPrintManager(html: String, printerName: String?, promise: Promise) {
    val activity = activityOrNull()
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "No activity available for printing")
      return
    }

    val webView = WebView(activity)
    // The HTML is wrapped at the resolved width, but not coerced or cropped as in the bitmap
    // paths.
    val wrapped = wrapReceiptHtml(html, paperWidth())

    startReceiptHtmlLoad(webView, wrapped) {
      // The adapter is created 500 ms after the page reports ready.
      mainHandler.postDelayed({
        val jobName = "POS Receipt"
        try {
          val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
          val adapter = webView.createPrintDocumentAdapter(jobName)
          val mmWidth = if (paperWidth() >= 576) 80 else 58
          // Roll media is named after the 58 or 80 mm width, at 203 × 203 dpi with no margins.
          val attrs = PrintAttributes.Builder()
            .setMediaSize(
              PrintAttributes.MediaSize(
                "ROLL_${mmWidth}MM",
                "ROLL_${mmWidth}MM",
                mmWidth * 1000,
                200_000
              )
            )
            .setResolution(PrintAttributes.Resolution("receipt", "receipt", 203, 203))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()
          printManager.print(
            if (!printerName.isNullOrBlank()) "POS:$printerName" else jobName,
            adapter,
            attrs
          )
          // Resolves as soon as the print dialog is launched, not when the job completes.
          promise.resolve(
            Arguments.createMap().apply {
              putBoolean("success", true)
              putBoolean("silent", false)
              putString("mode", "preview")
            }
          )
        } catch (e: Exception) {
          promise.reject("PRINT_FAILED", e.message, e)
        }
      }, 500)
    }
  }

  private fun renderHtmlToBitmap(
    activity: Activity,
    html: String,
    width: Int,
    done: (Bitmap?) -> Unit
  ) {
    val wrapped = wrapReceiptHtml(html, width)
    // The density is at least 1, so the render width is never below the CSS width.
    val density = activity.resources.displayMetrics.density.coerceAtLeast(1f)
    // The page is laid out at device pixels and scaled back to CSS pixels later. For example,
    // width 384 at density 2 renders 768 px wide.
    val renderWidth = (width * density).toInt().coerceAtLeast(width)

    try {
      // Lets WebView draw the whole document rather than only the visible part. It takes effect
      // only before any WebView is created in the process.
      WebView.enableSlowWholeDocumentDraw()
    } catch (_: Exception) {
    }

    activity.runOnUiThread {
      val padCss = receiptHeightPadCss(width)
      val decor = activity.window.decorView as ViewGroup
      // The wrapper is attached to the window so that the WebView lays out and loads. Near-zero
      // alpha and a shift of twice its width keep it off screen.
      val wrapper = FrameLayout(activity).apply {
        visibility = View.VISIBLE
        alpha = 0.01f
        translationX = -renderWidth * 2f
      }
      val webView = WebView(activity)

      configureWebViewForReceipt(webView)
      webView.settings.useWideViewPort = true
      webView.settings.loadWithOverviewMode = false
      webView.setInitialScale(100)
      webView.setBackgroundColor(Color.WHITE)
      // A software layer makes draw(canvas) paint the page content into the bitmap.
      webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
      webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
      webView.isVerticalScrollBarEnabled = false
      webView.isHorizontalScrollBarEnabled = false

      wrapper.addView(
        webView,
        FrameLayout.LayoutParams(renderWidth, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START)
      )
      decor.addView(
        wrapper,
        FrameLayout.LayoutParams(renderWidth, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START)
      )
      // Detaches the wrapper and destroys the WebView. It runs at the end of every capture,
      // whether the capture succeeded or failed.
      fun cleanup() {
        try {
          decor.removeView(wrapper)
        } catch (_: Exception) {
        }
        try {
          webView.destroy()
        } catch (_: Exception) {
        }
      }

      fun captureBitmap(cssHeight: Int) {
        try {
          // Heights are clamped to 120–12000 CSS px. For example, at density 2, a CSS height of
          // 1000 becomes 2000 device px, and the output is 1000 rows.
          val safeCss = cssHeight.coerceIn(120, 12000)
          val heightPx = (safeCss * density).toInt().coerceIn(
            (120 * density).toInt(),
            (12000 * density).toInt()
          )
          // Output bitmap height in CSS px
          val bitmapHeight = (heightPx / density).toInt().coerceAtLeast(1)

          // Exact measure and layout calls size both views to the full receipt height before
          // drawing. The WRAP_CONTENT layout may not have run yet.
          webView.layoutParams = FrameLayout.LayoutParams(renderWidth, heightPx)
          wrapper.layoutParams = FrameLayout.LayoutParams(renderWidth, heightPx)
          wrapper.measure(
            View.MeasureSpec.makeMeasureSpec(renderWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(heightPx, View.MeasureSpec.EXACTLY)
          )
          wrapper.layout(0, 0, renderWidth, heightPx)
          webView.measure(
            View.MeasureSpec.makeMeasureSpec(renderWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(heightPx, View.MeasureSpec.EXACTLY)
          )
          webView.layout(0, 0, renderWidth, heightPx)
          webView.scrollTo(0, 0)

          val fullBitmap = Bitmap.createBitmap(renderWidth, heightPx, Bitmap.Config.ARGB_8888)
          val canvas = Canvas(fullBitmap)
          // The white fill keeps areas the page leaves transparent white in the bitmap.
          canvas.drawColor(Color.WHITE)
          webView.draw(canvas)

          // Scales back to the CSS width, so the output is width px wide whatever the screen
          // density.
          val scaled = if (fullBitmap.width != width || fullBitmap.height != bitmapHeight) {
            Bitmap.createScaledBitmap(fullBitmap, width, bitmapHeight, true).also {
              if (it !== fullBitmap) fullBitmap.recycle()
            }
          } else {
            fullBitmap
          }

          val bitmap = trimBitmapBottom(scaled)
          if (bitmap !== scaled) {
            scaled.recycle()
          }
          Log.i(
            tag,
            "Rendered receipt density=$density css=${width}x${safeCss} render=${renderWidth}x${heightPx} out=${bitmap.width}x${bitmap.height}"
          )
          // done runs inside this try, so a throw from it is logged and followed by a second call
          // with null.
          done(bitmap)
        } catch (e: Exception) {
          Log.e(tag, "bitmap render failed", e)
          done(null)
        } finally {
          cleanup()
        }
      }

      fun parseEvalJson(raw: String?): JSONObject? {
        // Returns null for a missing result, a JavaScript null, or text that is not valid JSON.
        if (raw.isNullOrBlank() || raw == "null") return null
        var payload = raw.trim()
        // A returned string arrives quoted with escaped quotes. For example, "{\"ready\":true}" is
        // unquoted to {"ready":true} before parsing.
        if (payload.startsWith("\"") && payload.endsWith("\"")) {
          payload = payload.substring(1, payload.length - 1)
            .replace("\\\\", "\\")
            .replace("\\\"", "\"")
        }
        return try {
          JSONObject(payload)
        } catch (_: Exception) {
          null
        }
      }

      // Polls every 150 ms and captures 200 ms after images are ready. Capture is forced at
      // attempt 4, with a default height of 600.
      fun quickCapture(attempt: Int) {
        webView.evaluateJavascript(
          """
          (function(){
            var h = Math.max(
              document.body ? document.body.scrollHeight : 0,
              document.documentElement ? document.documentElement.scrollHeight : 0,
              120
            );
            var t = document.querySelector('table.receipt');
            if (t) h = Math.ceil(t.getBoundingClientRect().height) + $padCss;
            var imgs = Array.from(document.images || []);
            var ready = imgs.length === 0 || imgs.every(function(i){ return i.complete && i.naturalHeight > 0; });
            return JSON.stringify({ready: ready, height: h, imgs: imgs.length});
          })()
          """.trimIndent()
        ) { raw ->
          val obj = parseEvalJson(raw)
          val ready = obj?.optBoolean("ready", false) == true
          val stabilized = ready || attempt >= 4
          val cssHeight = obj?.optInt("height", 600) ?: 600
          if (stabilized) {
            mainHandler.postDelayed({ captureBitmap(cssHeight) }, 200)
          } else {
            mainHandler.postDelayed({ quickCapture(attempt + 1) }, 150)
          }
        }
      }

      // Polls every 100 ms. After attempt 30, which is 31 checks, it captures at a height of 600
      // regardless of readiness.
      fun pollReady(attempt: Int) {
        if (attempt > 30) {
          captureBitmap(600)
          return
        }
        // "bad" flags markup that was shown as base64 text instead of rendered HTML
        webView.evaluateJavascript(
          """
          (function(){
            var text = document.body ? (document.body.innerText || '') : '';
            if (text.indexOf('PCFET') === 0 || text.indexOf('PCFET0') === 0) {
              return JSON.stringify({ready: false, height: 120, bad: true});
            }
            var imgs = Array.from(document.images || []);
            var ready = imgs.length === 0 || imgs.every(function(i){ return i.complete && i.naturalHeight > 0; });
            var h = Math.max(
              document.body ? document.body.scrollHeight : 0,
              document.documentElement ? document.documentElement.scrollHeight : 0,
              120
            );
            var t = document.querySelector('table.receipt');
            if (t) h = Math.ceil(t.getBoundingClientRect().height) + $padCss;
            return JSON.stringify({ready: ready, height: h, bad: false, imgs: imgs.length});
          })()
          """.trimIndent()
        ) { raw ->
          val obj = parseEvalJson(raw)
          // Flagged content is reloaded with an explicit UTF-8 load, at most through attempt 5.
          // After that it is treated like any other page.
          if (obj?.optBoolean("bad", false) == true && attempt < 6) {
            Log.w(tag, "Receipt HTML not decoded — reloading via UTF-8")
            webView.loadDataWithBaseURL("https://pos.example/", wrapped, "text/html", "UTF-8", null)
            mainHandler.postDelayed({ pollReady(attempt + 1) }, 600)
            return@evaluateJavascript
          }
          val imgCount = obj?.optInt("imgs", 0) ?: 0
          // When the page has images, readiness is held off until attempt 6, at least six 100 ms
          // polls. The capture delay is then 280 ms instead of 150 ms.
          val ready = obj?.optBoolean("ready", false) == true && !(imgCount > 0 && attempt < 6)
          val cssHeight = obj?.optInt("height", 600) ?: 600
          if (ready) {
            mainHandler.postDelayed({ captureBitmap(cssHeight) }, if (imgCount > 0) 280L else 150L)
          } else {
            mainHandler.postDelayed({ pollReady(attempt + 1) }, 100)
          }
        }
      }

      // A reload of flagged content finishes the page again; the chain already polling goes on.
      var polling = false
      startReceiptHtmlLoad(webView, wrapped) {
        // Pins the html and body elements to the CSS paper width with no margin or padding. This
        // overrides the 8 px body padding set by wrapReceiptHtml.
        webView.evaluateJavascript(
          """
          (function(){
            var w = $width;
            document.documentElement.style.width = w + 'px';
            document.documentElement.style.maxWidth = w + 'px';
            document.documentElement.style.margin = '0';
            if (document.body) {
              document.body.style.width = w + 'px';
              document.body.style.maxWidth = w + 'px';
              document.body.style.margin = '0';
              document.body.style.padding = '0';
            }
          })();
          """.trimIndent(),
          null
        )
        // Only the first page finish starts the poll chain.
        if (!polling) {
          polling = true
          pollReady(0)
        }
      }
    }
  }

  private fun trimBitmapBottom(source: Bitmap): Bitmap {
    return source
  }

  private fun htmlToPlainText(html: String): String {
    // Style and script blocks are removed, and br, </div> and </tr> become newlines. All remaining
    // tags are then stripped and five entities decoded. For example,
    // "<tr><td>Tea</td><td>2&nbsp;x</td></tr>" becomes "Tea2 x".
    return html
      .replace(Regex("<style[\\s\\S]*?</style>", RegexOption.IGNORE_CASE), "")
      .replace(Regex("<script[\\s\\S]*?</script>", RegexOption.IGNORE_CASE), "")
      .replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
      .replace(Regex("</div>", RegexOption.IGNORE_CASE), "\n")
      .replace(Regex("</tr>", RegexOption.IGNORE_CASE), "\n")
      .replace(Regex("<[^>]+>"), "")
      .replace("&nbsp;", " ")
      .replace("&amp;", "&")
      .replace("&lt;", "<")
      .replace("&gt;", ">")
      .trim()
  }

  /**
   * Collects the results the service reports for [calls] commands. succeeded waits up to 30 s for
   * them and is false when any is a failure or an exception.
   */
  private fun resultCallback(calls: Int) = object : ICallback.Stub() {
    // Counts down once per reported run result or exception.
    private val reported = CountDownLatch(calls)
    @Volatile private var failed = false

    override fun onRunResult(isSuccess: Boolean) {
      if (!isSuccess) failed = true
      reported.countDown()
    }
    // String results do not count toward calls. A command that reports only this way leaves
    // succeeded waiting the full 30 s.
    override fun onReturnString(result: String?) {}
    override fun onRaiseException(code: Int, msg: String?) {
      failed = true
      reported.countDown()
    }

    fun succeeded(): Boolean {
      // The timeout's result is ignored. Fewer results than calls within 30 s still gives true
      // unless a failure was reported.
      reported.await(30L, TimeUnit.SECONDS)
      return !failed
    }
  }

  private fun wrapReceiptHtml(html: String, width: Int): String {
    // Any text containing "<html", in any letter case, is treated as a full document and returned
    // untouched.
    if (html.contains("<html", ignoreCase = true)) return html
    return """
      <!DOCTYPE html><html><head><meta charset="utf-8">
      <style>body{margin:0;padding:8px;font-family:Arial,Helvetica,sans-serif;font-size:12px;width:${width}px;background:#fff;color:#000}
      img.receipt-logo{max-width:56px;max-height:42px;object-fit:contain}
      img.receipt-qr{width:72px;height:72px}</style></head><body>$html</body></html>
    """.trimIndent()
  }

  companion object {
    /**
     * This is the pad for 384 px paper. receiptHeightPadCss scales it for wider paper.
     */
    private const val RECEIPT_HEIGHT_PAD_CSS = 36
    /**
     * Stored settings live under these keys in the "dorrarex_pos_print" preferences, so renaming a
     * key drops the saved value.
     */
    private const val KEY_DEFAULT_PRINTER = "default_printer_name"
    /**
     * Written by setPaperWidth and by successful hardware detection.
     */
    private const val KEY_PAPER_WIDTH = "paper_width_dots"
    /**
     * Set to true by setPaperWidth and removed by clearManualPaperWidth. While it is true,
     * hardware detection is skipped.
     */
    private const val KEY_PAPER_MANUAL = "paper_width_manual"
  }
}
