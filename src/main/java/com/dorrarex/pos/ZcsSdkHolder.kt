/*
 * Wraps the ZCS SmartPos SDK singleton behind an init gate. `ensureInit` runs sdkInit at most once
 * until `resetInit` clears the flags, and `ensureInitWithRetry` loops over that pair until a
 * deadline. `available` is set only by a successful init, and it controls whether `driverManager`,
 * and through it `sys`, `executor` and the printer helpers, return anything. The printer helpers
 * map paper widths to 576 or 384 px, while the two screen-size helpers read a 16-byte getLcdInfo
 * buffer through `parseLcdInfo`, each with its own fallback.
 */
package com.dorrarex.pos

import android.content.Context
import android.util.Log
import com.zcs.sdk.DriverManager
import com.zcs.sdk.Printer
import com.zcs.sdk.Sys
import java.util.concurrent.ExecutorService

/**
 * ZCS SmartPos SDK (com.zcs.sdk) — init once per process and reuse managers.
 */
object ZcsSdkHolder {
    private const val TAG = "ZcsSdkHolder"
    /**
     * These flags are volatile so that unsynchronized readers, such as isAvailable, driverManager
     * and the fast path in ensureInitWithRetry, see values written under the lock.
     */
    @Volatile private var available = false
    @Volatile private var initAttempted = false
    // Default customer-display bitmap size
    const val SECONDARY_BITMAP_WIDTH = 480
    const val SECONDARY_BITMAP_HEIGHT = 320

    /** Whether the ZCS SDK classes are present in this build. */
    fun isLikelyZcsDevice(): Boolean {
        // Only checks that the class can be loaded; it never initializes the SDK.
        return try {
            Class.forName("com.zcs.sdk.DriverManager")
            true
        } catch (_: Throwable) {
            false
        }
    }

    fun isAvailable(): Boolean = available

    /**
     * Clears the init state so the next [ensureInit] call runs [Sys.sdkInit] again.
     */
    @Synchronized
    fun resetInit() {
        initAttempted = false
        available = false
    }

    /**
     * Returns null until init has succeeded, even though getInstance itself could be called
     * earlier.
     */
    fun driverManager(): DriverManager? =
        if (available) DriverManager.getInstance() else null

    fun sys(): Sys? = driverManager()?.baseSysDevice

    fun executor(): ExecutorService? = driverManager()?.singleThreadExecutor

    /**
     * Calls [ensureInit] repeatedly, resetting the init state between attempts,
     * until it succeeds or [maxWaitMs] elapses; then makes one final attempt.
     */
    fun ensureInitWithRetry(context: Context, maxWaitMs: Long = 8_000L): Boolean {
        // A failed ensureInit leaves initAttempted set, so resetInit is needed before the next try
        // or it would return the cached false; attempts are spaced 400 ms apart.
        if (available) return true
        val deadline = System.currentTimeMillis() + maxWaitMs
        while (System.currentTimeMillis() < deadline) {
            if (ensureInit(context)) return true
            resetInit()
            try {
                Thread.sleep(400)
            } catch (_: InterruptedException) {
                // On interrupt, the flag is restored and the loop stops early, but the final
                // attempt below still runs.
                Thread.currentThread().interrupt()
                break
            }
        }
        return ensureInit(context)
    }

    @Synchronized
    fun ensureInit(context: Context): Boolean {
        // Later calls return the cached result without touching the SDK, and the lock makes
        // concurrent callers wait for the first attempt.
        if (initAttempted) return available
        initAttempted = true

        return try {
            val dm = DriverManager.getInstance()
            val sys = dm.baseSysDevice
            var ret = sys.sdkInit()
            // On a non-zero code, the SDK is powered on, waits 1 s and retries sdkInit once; if
            // power-on throws, ret keeps the first failure code.
            if (ret != 0) {
                // Power the system on and retry sdkInit once.
                try {
                    sys.sysPowerOn()
                    try {
                        Thread.sleep(1000)
                    } catch (_: InterruptedException) {
                        Thread.currentThread().interrupt()
                    }
                    ret = sys.sdkInit()
                } catch (t: Throwable) {
                    Log.w(TAG, "sysPowerOn skipped", t)
                }
            }
            available = ret == 0
            if (available) {
                Log.i(TAG, "ZCS SmartPos SDK initialized")
                // A failure to enable detail logging is ignored and does not change availability.
                try {
                    dm.baseSysDevice.showDetailLog(true)
                } catch (_: Exception) {
                }
            } else {
                Log.w(TAG, "ZCS SmartPos SDK init failed: $ret")
            }
            available
        } catch (t: Throwable) {
            // Any Throwable, including missing SDK classes, marks the SDK unavailable, and
            // initAttempted stays true so no retry happens until resetInit.
            Log.w(TAG, "ZCS SmartPos SDK not available on this device", t)
            available = false
            false
        }
    }

    /**
     * Sets the printer to 80mm mode for widths of at least 576px, otherwise 58mm.
     */
    fun applyPrinterPaperMode(paperWidthPx: Int): Boolean {
        val printer = driverManager()?.printer ?: return false
        // Width 576 selects 80mm and 384 selects 58mm.
        val want80mm = paperWidthPx >= 576
        return try {
            printer.setPrinterWidthType(want80mm)
            Log.i(TAG, "ZCS setPrinterWidthType(${if (want80mm) "80mm" else "58mm"})")
            true
        } catch (e: Exception) {
            Log.w(TAG, "applyPrinterPaperMode failed", e)
            false
        }
    }

    fun detectPrinterPaperWidthPx(context: Context): Int? {
        return try {
            val printer: Printer = driverManager()?.printer ?: return null
            // If the printer query throws, the printer is treated as narrow, giving 384 px.
            val wide = try {
                printer.is80MMPrinter()
            } catch (_: Exception) {
                false
            }
            val px = if (wide) 576 else 384
            Log.i(TAG, "ZCS printer paper: ${px}px (is80MMPrinter=$wide)")
            px
        } catch (e: Exception) {
            Log.w(TAG, "detectPrinterPaperWidthPx failed", e)
            null
        }
    }

    /**
     * Customer-display bitmap size: the size from getLcdInfo when it is at least 400x240,
     * otherwise 480x320.
     */
    fun getSecondaryScreenSize(): Pair<Int, Int> {
        val sysDevice = sys() ?: return SECONDARY_BITMAP_WIDTH to SECONDARY_BITMAP_HEIGHT
        return try {
            val buf = ByteArray(16)
            // Status 0 means the buffer was filled. A parsed size is used only when it is at least
            // 400×240; otherwise the result is 480×320, including when there is no SDK or a call
            // throws.
            if (sysDevice.getLcdInfo(buf) == 0) {
                parseLcdInfo(buf)?.let { (w, h) ->
                    if (w >= 400 && h >= 240) {
                        Log.i(TAG, "ZCS secondary size from getLcdInfo: ${w}x$h")
                        return w to h
                    }
                }
            }
            if (sysDevice.isLargeSecondScreenSupport()) {
                Log.i(TAG, "ZCS large secondary screen — still push ${SECONDARY_BITMAP_WIDTH}px-wide bitmap per SDK")
            }
            SECONDARY_BITMAP_WIDTH to SECONDARY_BITMAP_HEIGHT
        } catch (e: Exception) {
            Log.w(TAG, "getSecondaryScreenSize fallback", e)
            SECONDARY_BITMAP_WIDTH to SECONDARY_BITMAP_HEIGHT
        }
    }

    /**
     * Pixel `(width, height)` of the customer LCD, or `(0, 0)` when unknown.
     */
    fun getLcdScreenSize(): Pair<Int, Int> {
        // Unlike getSecondaryScreenSize, this accepts any parsed size. Without one, it reports
        // 480×320 only when large second-screen support is present, and (0, 0) otherwise.
        val sys = sys() ?: return 0 to 0
        return try {
            val buf = ByteArray(16)
            if (sys.getLcdInfo(buf) == 0) {
                parseLcdInfo(buf)?.let { (w, h) ->
                    Log.i(TAG, "ZCS customer LCD size: ${w}x$h")
                    return w to h
                }
            }
            if (sys.isLargeSecondScreenSupport()) {
                return SECONDARY_BITMAP_WIDTH to SECONDARY_BITMAP_HEIGHT
            }
            0 to 0
        } catch (e: Exception) {
            Log.w(TAG, "getLcdScreenSize fallback", e)
            0 to 0
        }
    }

    // Tries big-endian, then little-endian 16-bit width/height; accepts the first plausible pair.
    private fun parseLcdInfo(buf: ByteArray): Pair<Int, Int>? {
        if (buf.size < 4) return null
        val b0 = buf[0].toInt() and 0xFF
        val b1 = buf[1].toInt() and 0xFF
        val b2 = buf[2].toInt() and 0xFF
        val b3 = buf[3].toInt() and 0xFF
        // With bytes 01 E0 01 40, big-endian gives 480×320. With E0 01 40 01, big-endian gives
        // 57345 and is rejected, while little-endian gives 480×320.
        val be = (b0 shl 8 or b1) to (b2 shl 8 or b3)
        val le = (b0 or (b1 shl 8)) to (b3 shl 8 or b2)
        for (candidate in listOf(be, le)) {
            val (w, h) = candidate
            // Both dimensions must fall within 120..1920 inclusive, and big-endian is checked
            // first; if neither pair passes, the result is null.
            if (w in 120..1920 && h in 120..1920) return candidate
        }
        return null
    }
}
