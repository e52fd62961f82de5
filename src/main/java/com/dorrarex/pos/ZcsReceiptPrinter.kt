/*
 * Prints a sale receipt on a ZCS terminal from a JSON description, using the ZCS SDK printer.
 * print runs all the work on the executor from ZcsSdkHolder, then blocks the caller on a latch
 * until that job finishes or 30 seconds pass. Inside the job, renderReceipt appends the logo,
 * header, items, totals, payment, footer and QR code to the printer's buffer through small append
 * helpers, then setPrintStart prints the buffer. Bitmaps made along the way go into one shared
 * list and are recycled only after printing has started or failed.
 */
package com.dorrarex.pos

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.Layout
import android.util.Base64
import android.util.Log
import com.zcs.sdk.Printer
import com.zcs.sdk.print.PrnStrFormat
import com.zcs.sdk.print.PrnTextStyle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Native receipt printing on ZCS terminals.
 */
object ZcsReceiptPrinter {
    private const val TAG = "ZcsReceiptPrinter"

    /**
     * Returns true only when setPrintStart reports 0; every early exit (SDK not ready, no
     * executor, no printer, bad JSON, exception) leaves ok false.
     */
    fun print(context: Context, receiptJson: String, paperWidthPx: Int): Boolean {
        if (!ZcsSdkHolder.ensureInit(context)) return false
        val executor = ZcsSdkHolder.executor() ?: return false
        val latch = CountDownLatch(1)
        var ok = false
        val created = mutableListOf<Bitmap>()
        // Printer calls run on the holder's executor while this thread waits on the latch, so ok
        // and created are handed between the two threads.
        executor.execute {
            try {
                // Returning here still runs the finally block, so the latch is released and ok
                // stays false.
                val printer = ZcsSdkHolder.driverManager()?.printer ?: return@execute
                ZcsSdkHolder.applyPrinterPaperMode(paperWidthPx)
                val root = try {
                    JSONObject(receiptJson)
                } catch (e: Exception) {
                    Log.e(TAG, "Invalid receipt JSON", e)
                    return@execute
                }
                // All content is only buffered by the append calls; nothing prints until
                // setPrintStart below.
                renderReceipt(printer, root, paperWidthPx, created)
                val status = printer.setPrintStart()
                ok = status == 0
                if (!ok) Log.w(TAG, "ZCS setPrintStart failed: $status")
            } catch (e: Exception) {
                Log.e(TAG, "Native receipt print failed", e)
                ok = false
            } catch (e: Error) {
                Log.e(TAG, "Native receipt print hard failure", e)
                ok = false
            } finally {
                // Bitmaps are recycled only after setPrintStart has returned, so the printer never
                // reads a recycled bitmap; recycle failures are ignored so the latch is always
                // counted down.
                created.forEach { b ->
                    try {
                        if (!b.isRecycled) b.recycle()
                    } catch (_: Exception) {
                    }
                }
                latch.countDown()
            }
        }
        // The timeout result is ignored; the method returns whatever ok holds when the wait ends.
        latch.await(30, TimeUnit.SECONDS)
        return ok
    }

    /**
     * Builds the whole receipt top to bottom by appending to printer; any bitmap it creates is
     * added to bitmapsToRecycle for print to free later.
     */
    private fun renderReceipt(
        printer: Printer,
        data: JSONObject,
        paperWidthPx: Int,
        bitmapsToRecycle: MutableList<Bitmap>
    ) {
        // 576 px or more selects the wide layout: 48 characters per line and sizes scaled by 1.5,
        // otherwise 32 characters at scale 1.0.
        val scale = if (paperWidthPx >= 576) 1.5f else 1.0f
        val lineChars = if (paperWidthPx >= 576) 48 else 32
        // With scale 1.5 the sizes are small 18, normal 21, title 39, total 24, QR 180, logo box
        // 108x81; at 1.0 they are 12, 14, 26, 16, 120 and 72x54, so the minimums never apply at
        // either scale.
        val small = (12 * scale).toInt().coerceAtLeast(10)
        val normal = (14 * scale).toInt().coerceAtLeast(12)
        val title = (26 * scale).toInt().coerceAtLeast(18)
        val total = (16 * scale).toInt().coerceAtLeast(13)
        val qrSize = (120 * scale).toInt().coerceAtLeast(96)
        val logoMaxW = (72 * scale).toInt().coerceAtLeast(54)
        val logoMaxH = (54 * scale).toInt().coerceAtLeast(40)

        val currencyCode = data.optString("currency", "GHS").uppercase(Locale.US)
        // An explicit currencySymbol wins; when blank, known codes map to a symbol and any other
        // code prints as itself, e.g. "XOF" gives "XOF 5.00".
        val symbol = data.optString("currencySymbol", "").trim().ifBlank {
            when (currencyCode) {
                "GHS" -> "GH₵"
                "USD" -> "$"
                "EUR" -> "€"
                "GBP" -> "£"
                "NGN" -> "₦"
                "KES" -> "KSh"
                "ZAR" -> "R"
                else -> currencyCode
            }
        }
        // Formats with Locale.US so the decimal separator is always a dot: 3.5 becomes "GH₵ 3.50"
        // under the default currency.
        fun money(amount: Double) = "$symbol ${String.format(Locale.US, "%.2f", amount)}"

        // Logo
        val logoBitmap = decodeDataUri(data.optString("businessLogoBase64", "").takeIf { it.isNotBlank() })
        if (logoBitmap != null) {
            try {
                val printBitmap = scaleBitmapToFit(logoBitmap, logoMaxW, logoMaxH)
                // When scaling made a new bitmap, the decoded original is also queued for
                // recycling; when it did not, the same bitmap is queued once.
                if (printBitmap !== logoBitmap) bitmapsToRecycle.add(logoBitmap)
                bitmapsToRecycle.add(printBitmap)
                printer.setPrintAppendBitmap(printBitmap, Layout.Alignment.ALIGN_CENTER)
                appendBlank(printer, small)
            } catch (e: Exception) {
                Log.w(TAG, "Logo print skipped", e)
            }
        }

        // Optional header fields below are printed only when present and not blank.
        appendCenter(printer, data.optString("businessName", "Acme Register"), title, bold = true)
        data.optString("businessTin", "").ifBlank { null }?.let {
            appendCenter(printer, "TIN: $it", small)
        }
        data.optString("branchName", "").ifBlank { null }?.let {
            appendCenter(printer, it, normal)
        }
        data.optString("branchAddress", "").ifBlank { null }?.let {
            appendCenter(printer, it, small)
        }
        data.optString("branchPhone", "").ifBlank { null }?.let {
            appendCenter(printer, it, small)
        }

        appendDash(printer, lineChars, small)
        // An absent receiptNumber still prints the "Receipt #" line, with nothing after the hash.
        appendCenter(printer, "Receipt #${data.optString("receiptNumber", "")}", normal)
        appendCenter(printer, formatDate(data.optString("createdAt", "")), small)
        appendDash(printer, lineChars, small)

        data.optString("cashierName", "").ifBlank { null }?.let {
            appendLeft(printer, "Served by: $it", normal)
        }
        data.optString("customerName", "").ifBlank { null }?.let {
            appendLeft(printer, "Customer: $it", normal)
        }
        data.optString("customerPhone", "").ifBlank { null }?.let {
            appendLeft(printer, "Phone: $it", normal)
        }
        appendLeft(printer, "Sale: ${data.optString("saleType", "retail")}", normal)

        appendDash(printer, lineChars, small)

        val items = data.optJSONArray("items") ?: JSONArray()
        var hasTaxable = false
        var hasNonTaxable = false
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            // Items without isTaxable count as taxable and get a trailing " *": name "Tea" with
            // quantity 2 gives "Tea x2 *".
            val isTaxable = item.optBoolean("isTaxable", true)
            if (isTaxable) hasTaxable = true else hasNonTaxable = true
            val label = item.optString("name", "Item") +
                " x${item.optInt("quantity", 1)}" +
                if (isTaxable) " *" else ""
            val lineTotal = money(item.optDouble("total", 0.0))
            // Narrow paper prints the label and its amount as two lines, left then right aligned;
            // wide paper fits both into one padded line.
            if (paperWidthPx < 576) {
                appendLeft(printer, label, normal)
                appendRight(printer, lineTotal, normal)
            } else {
                appendTwoCol(printer, label, lineTotal, normal, lineChars)
            }
        }
        // The "*" legend is printed only when the receipt mixes taxable and non-taxable items,
        // since otherwise the mark tells nothing apart.
        if (hasTaxable && hasNonTaxable) {
            appendLeft(printer, "* = taxable item", small)
        }

        appendDash(printer, lineChars, small)
        val narrow = paperWidthPx < 576
        appendMoneyRow(printer, "Subtotal", money(data.optDouble("subtotal", 0.0)), normal, lineChars, narrow)
        val discount = data.optDouble("discount", 0.0)
        if (discount > 0) {
            appendMoneyRow(printer, "Discount", "-${money(discount)}", normal, lineChars, narrow)
        }
        val taxableAmt = data.optDouble("taxableAmount", 0.0)
        if (taxableAmt > 0) {
            appendMoneyRow(printer, "Taxable amount", money(taxableAmt), normal, lineChars, narrow)
        }
        val totalTax = data.optDouble("tax", 0.0)
        val breakdown = data.optJSONArray("taxBreakdown")
        // A non-empty taxBreakdown replaces the single tax line, one row per entry with its own
        // amount; the entries are not checked against tax.
        if (totalTax > 0 && breakdown != null && breakdown.length() > 0) {
            for (i in 0 until breakdown.length()) {
                val line = breakdown.optJSONObject(i) ?: continue
                val name = line.optString("name", "Tax")
                val amt = line.optDouble("amount", 0.0)
                appendMoneyRow(printer, name, money(amt), normal, lineChars, narrow)
            }
        } else if (totalTax > 0) {
            val taxLabel = data.optString("taxName", "Tax")
            appendMoneyRow(printer, taxLabel, money(totalTax), normal, lineChars, narrow)
        }
        appendMoneyRow(printer, "Total", money(data.optDouble("total", 0.0)), total, lineChars, narrow, bold = true)

        val payment = data.optString("paymentMethod", "cash")
        appendLeft(
            printer,
            "Payment: ${when (payment) {
                "mobile_money" -> "Mobile Money"
                "credit" -> "Credit (On Account)"
                else -> "Cash"
            }}",
            normal
        )
        // Only credit sales show the paid-now amount and the remaining balance.
        if (payment == "credit") {
            appendMoneyRow(printer, "Paid now", money(data.optDouble("amountPaid", 0.0)), normal, lineChars, narrow)
            appendMoneyRow(printer, "Balance due", money(data.optDouble("amountDue", 0.0)), total, lineChars, narrow, bold = true)
        }

        appendDash(printer, lineChars, small)

        val allowReturns = data.optBoolean("allowReturns", false)
        appendCenter(
            printer,
            if (allowReturns) "Returns accepted - see store policy" else "Goods sold are not returnable",
            small
        )
        appendCenter(printer, "Thank you!", normal)
        appendBlank(printer, small)

        // An explicit verifyUrl wins; otherwise one is built from receiptId, and with neither no
        // QR section is printed.
        val verifyUrl = data.optString("verifyUrl", "").ifBlank { null }
            ?: data.optString("receiptId", "").ifBlank { null }?.let {
                "https://pos.acme-labs.example/receipts/verify/$it"
            }
        if (!verifyUrl.isNullOrBlank()) {
            try {
                printer.setPrintAppendQRCode(verifyUrl, qrSize, qrSize, Layout.Alignment.ALIGN_CENTER)
                appendCenter(printer, "Scan to verify", small)
            } catch (e: Exception) {
                Log.w(TAG, "QR print skipped", e)
                appendCenter(printer, verifyUrl, small)
            }
        }

        appendDash(printer, lineChars, small)
        appendCenter(printer, "Software by: Acme Labs", small)
        appendCenter(printer, "www.acme-labs.example", small)
        appendBlank(printer, small)
    }

    /**
     * Each append helper catches its own failure and logs the first 40 characters, so one bad line
     * does not stop the rest of the receipt.
     */
    private fun appendCenter(printer: Printer, text: String, textSize: Int, bold: Boolean = false) {
        try {
            val format = PrnStrFormat().apply {
                this.textSize = textSize
                ali = Layout.Alignment.ALIGN_CENTER
                if (bold) style = PrnTextStyle.BOLD
            }
            printer.setPrintAppendString(sanitizeText(text), format)
        } catch (e: Exception) {
            Log.w(TAG, "appendCenter failed: ${text.take(40)}", e)
        }
    }

    private fun appendLeft(printer: Printer, text: String, textSize: Int, bold: Boolean = false) {
        try {
            val format = PrnStrFormat().apply {
                this.textSize = textSize
                ali = Layout.Alignment.ALIGN_NORMAL
                if (bold) style = PrnTextStyle.BOLD
            }
            printer.setPrintAppendString(sanitizeText(text), format)
        } catch (e: Exception) {
            Log.w(TAG, "appendLeft failed: ${text.take(40)}", e)
        }
    }

    private fun appendRight(printer: Printer, text: String, textSize: Int, bold: Boolean = false) {
        try {
            val format = PrnStrFormat().apply {
                this.textSize = textSize
                ali = Layout.Alignment.ALIGN_OPPOSITE
                if (bold) style = PrnTextStyle.BOLD
            }
            printer.setPrintAppendString(sanitizeText(text), format)
        } catch (e: Exception) {
            Log.w(TAG, "appendRight failed: ${text.take(40)}", e)
        }
    }

    /**
     * Chooses the same two-line or one-line layout as the item rows, so totals line up with items
     * on both paper widths.
     */
    private fun appendMoneyRow(
        printer: Printer,
        label: String,
        value: String,
        textSize: Int,
        lineChars: Int,
        narrow: Boolean,
        bold: Boolean = false
    ) {
        if (narrow) {
            appendLeft(printer, label, textSize, bold = bold)
            appendRight(printer, value, textSize, bold = bold)
        } else {
            appendTwoCol(printer, label, value, textSize, lineChars, bold = bold)
        }
    }

    /**
     * Builds one monospace-style line of lineChars characters: with 48 chars and right "GH₵ 12.50"
     * (9 chars), left may use 39, so a 45-char label becomes its first 38 chars plus "." and is
     * padded to 39.
     */
    private fun appendTwoCol(
        printer: Printer,
        left: String,
        right: String,
        textSize: Int,
        lineChars: Int,
        bold: Boolean = false
    ) {
        val rightSafe = sanitizeText(right)
        // If the right text fills the line, maxLeft drops to 1 and the label shrinks to just ".";
        // padEnd then adds no spaces and the line is longer than lineChars.
        val maxLeft = (lineChars - rightSafe.length).coerceAtLeast(1)
        val leftFit = sanitizeText(left).let {
            if (it.length > maxLeft) it.take(maxLeft - 1) + "." else it
        }
        val padded = leftFit.padEnd((lineChars - rightSafe.length).coerceAtLeast(leftFit.length))
        appendLeft(printer, padded + rightSafe, textSize, bold = bold)
    }

    /**
     * Control characters other than tab, line feed and carriage return become spaces, then outer
     * whitespace is trimmed.
     */
    private fun sanitizeText(text: String): String =
        text.replace('\u0000', ' ')
            .replace(Regex("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]"), " ")
            .trim()

    private fun appendDash(printer: Printer, lineChars: Int, textSize: Int) {
        // The rule is at most 48 dashes whatever lineChars is.
        appendCenter(printer, "-".repeat(lineChars.coerceAtMost(48)), textSize)
    }

    private fun appendBlank(printer: Printer, textSize: Int) {
        appendCenter(printer, " ", textSize)
    }

    /**
     * Blank input prints the current time; otherwise the first 19 characters are parsed as UTC and
     * shown in the device's default time zone, and any unparseable value is printed unchanged.
     */
    private fun formatDate(iso: String): String {
        if (iso.isBlank()) return SimpleDateFormat("M/d/yyyy, h:mm:ss a", Locale.US).format(Date())
        return try {
            val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            val d = parser.parse(iso.take(19)) ?: return iso
            SimpleDateFormat("M/d/yyyy, h:mm:ss a", Locale.US).format(d)
        } catch (_: Exception) {
            iso
        }
    }

    /**
     * Accepts either a data URI, keeping only the text after the first comma, or bare Base64;
     * returns null when blank, oversized or undecodable.
     */
    private fun decodeDataUri(dataUri: String?): Bitmap? {
        if (dataUri.isNullOrBlank()) return null
        return try {
            val b64 = dataUri.substringAfter(",").let { if (dataUri.contains(",")) it else dataUri }
            // Size is checked twice, on the Base64 text and on the decoded bytes, so very large
            // logos are skipped before decoding to a bitmap.
            if (b64.length > 180_000) {
                Log.w(TAG, "Logo too large for native print (${b64.length} b64 chars) — skipped")
                return null
            }
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            if (bytes.size > 120_000) {
                Log.w(TAG, "Logo too large (${bytes.size} bytes) — skipped")
                return null
            }
            BitmapFactory.decodeByteArray(
                bytes,
                0,
                bytes.size,
                BitmapFactory.Options().apply {
                    inPreferredConfig = Bitmap.Config.RGB_565
                }
            )
        } catch (e: Exception) {
            Log.w(TAG, "Logo decode failed", e)
            null
        }
    }

    /** Shrinks the logo to fit within maxW x maxH; never scales up. */
    private fun scaleBitmapToFit(source: Bitmap, maxW: Int, maxH: Int): Bitmap {
        val w = source.width.toFloat()
        val h = source.height.toFloat()
        if (w <= 0f || h <= 0f) return source
        // The 1f cap means the scale never exceeds 1: a 300x200 logo into 108x81 takes min(0.36,
        // 0.405, 1) = 0.36 and becomes 108x72.
        val scale = min(maxW / w, min(maxH / h, 1f))
        // Near-unit scales return the same instance, which the caller detects by identity to avoid
        // queuing it twice.
        if (scale >= 0.99f) return source
        val nw = (w * scale).toInt().coerceAtLeast(1)
        val nh = (h * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(source, nw, nh, true)
    }
}
