/*
 * Draws a JSON cart payload onto a new ARGB bitmap of the requested size: a centred header with
 * the optional business name and the customer name, one row per item, then a summary block held
 * near the bottom edge. Three local helpers share the mutable cursor `y`. Each one draws at `y`
 * and then moves it down, so the order of calls sets the vertical layout. Item and summary rows
 * pass their labels through `ellipsize`, which shortens a label so that the right-aligned amount
 * beside it fits.
 */
package com.dorrarex.pos

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import org.json.JSONArray
import org.json.JSONObject

/**
 * Draws the customer cart bitmap for the ZCS secondary screen.
 */
object ZcsCartRenderer {
    private const val BG = "#0f172a"
    private const val TEXT = "#ffffff"
    private const val MUTED = "#94a3b8"
    private const val ACCENT = "#34d399"
    private const val DIVIDER = "#334155"

    fun render(payload: JSONObject, width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.parseColor(BG))

        val businessName = payload.optString("businessName", "").trim()
        val customerName = payload.optString("customerName", "Walk-in").ifBlank { "Walk-in" }
        // An explicit non-blank "currencySymbol" wins. Otherwise the "currency" code is mapped,
        // with GHS assumed when the key is absent, and any other code is shown as-is.
        val currencySymbol = payload.optString("currencySymbol", "").ifBlank {
            when (payload.optString("currency", "GHS")) {
                "GHS" -> "GH₵"
                "NGN" -> "₦"
                else -> payload.optString("currency", "")
            }
        }
        val subtotal = payload.optDouble("subtotal", 0.0)
        val discount = payload.optDouble("discount", 0.0)
        val tax = payload.optDouble("tax", 0.0)
        val total = payload.optDouble("total", 0.0)
        val items = payload.optJSONArray("items") ?: JSONArray()

        // Padding is 4% of the width, clamped to 12..20 px; for example, width 480 gives 19.2.
        val padding = (width * 0.04f).coerceIn(12f, 20f)
        val contentWidth = width - padding * 2
        var y = padding

        // Text sizes scale with the bitmap height
        val h = height.toFloat()
        // At height 320 these come to 12.8, 17.6, 12.16, 11.52 and 16 px; short bitmaps hit the
        // lower clamps and tall ones hit the upper clamps.
        val businessSize = (h * 0.04f).coerceIn(10f, 14f)
        val customerSize = (h * 0.055f).coerceIn(13f, 18f)
        val itemSize = (h * 0.038f).coerceIn(9f, 13f)
        val summarySize = (h * 0.036f).coerceIn(10f, 12f)
        val totalSize = (h * 0.05f).coerceIn(14f, 20f)

        fun drawCentered(text: String, size: Float, color: Int, bold: Boolean = false) {
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = size
                this.color = color
                typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                textAlign = Paint.Align.CENTER
            }
            // drawText takes a baseline, so `y + size` puts the glyphs below the cursor, and the
            // cursor then advances 1.35× the size to leave line spacing.
            canvas.drawText(text, width / 2f, y + size, paint)
            y += size * 1.35f
        }

        fun drawRow(label: String, value: String, size: Float, color: Int, bold: Boolean = false) {
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = size
                this.color = color
                typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            }
            val valuePaint = TextPaint(paint).apply { textAlign = Paint.Align.RIGHT }
            val valueWidth = paint.measureText(value)
            // The label gets the width left after the value and an 8 px gap, with a floor of 40
            // px, and is ellipsized to that width.
            val labelWidth = contentWidth - valueWidth - 8f
            val labelText = ellipsize(label, paint, labelWidth.coerceAtLeast(40f))
            canvas.drawText(labelText, padding, y + size, paint)
            canvas.drawText(value, width - padding, y + size, valuePaint)
            y += size * 1.4f
        }

        fun drawDivider() {
            val paint = Paint().apply {
                color = Color.parseColor(DIVIDER)
                strokeWidth = 2f
            }
            canvas.drawLine(padding, y, width - padding, y, paint)
            y += 8f
        }

        if (businessName.isNotEmpty()) {
            drawCentered(businessName, businessSize, Color.parseColor(MUTED))
        }
        drawCentered(customerName, customerSize, Color.parseColor("#cbd5e1"), bold = true)
        y += 4f

        if (items.length() == 0) {
            drawCentered("No items yet", itemSize + 2f, Color.parseColor("#64748b"))
        } else {
            // The items area runs from the cursor down to 28% above the bottom. With h=320 and
            // y≈64, that is 320−64−89.6≈166 px; 10 items give 16.6 px each, which is clamped up to
            // 1.5×12.16=18.24.
            val itemsAreaHeight = (h - y - h * 0.28f).coerceAtLeast(itemSize * 2)
            val itemLine = (itemsAreaHeight / items.length()).coerceIn(itemSize * 1.5f, itemSize * 3f)
            for (i in 0 until items.length()) {
                // Entries that are not JSON objects are skipped without drawing anything.
                val item = items.optJSONObject(i) ?: continue
                val name = item.optString("name", "Item")
                val qty = item.optInt("quantity", 1).coerceAtLeast(1)
                // An explicit "total" is used first; otherwise the line total is unitPrice × qty,
                // with qty forced to at least 1.
                val lineTotal = item.optDouble("total", item.optDouble("unitPrice", 0.0) * qty)
                drawRow(
                    "$name ×$qty",
                    "$currencySymbol ${"%.2f".format(lineTotal)}",
                    itemSize.coerceAtMost(itemLine / 1.4f),
                    Color.parseColor(TEXT)
                )
            }
        }

        // The summary starts at 74% of the height, or 8 px below the last item row if the items
        // ran past that point.
        y = (h - (h * 0.26f)).coerceAtLeast(y + 8f)
        drawDivider()
        drawRow("Subtotal", "$currencySymbol ${"%.2f".format(subtotal)}", summarySize, Color.parseColor(MUTED))
        // Discount and tax rows appear only for positive values, and the discount amount is shown
        // with a leading minus.
        if (discount > 0) {
            drawRow("Discount", "-$currencySymbol ${"%.2f".format(discount)}", summarySize, Color.parseColor(MUTED))
        }
        if (tax > 0) {
            drawRow("Tax", "$currencySymbol ${"%.2f".format(tax)}", summarySize, Color.parseColor(MUTED))
        }
        drawRow("Total", "$currencySymbol ${"%.2f".format(total)}", totalSize, Color.parseColor(ACCENT), bold = true)

        return bitmap
    }

    /**
     * Drops one character at a time until the prefix plus "…" fits within maxWidth; if nothing
     * fits, only "…" is returned.
     */
    private fun ellipsize(text: String, paint: TextPaint, maxWidth: Float): String {
        if (paint.measureText(text) <= maxWidth) return text
        var end = text.length
        while (end > 0 && paint.measureText(text.take(end) + "…") > maxWidth) {
            end--
        }
        return if (end <= 0) "…" else text.take(end) + "…"
    }
}
