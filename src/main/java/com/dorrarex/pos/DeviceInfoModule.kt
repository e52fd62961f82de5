/*
 * Builds a device identifier by joining ANDROID_ID, the manufacturer, the model and the serial
 * with colons. Blank parts and parts equal to "unknown" are dropped. The result is resolved to
 * React Native under the module name "DeviceInfo".
 */
package com.dorrarex.pos

import android.os.Build
import android.provider.Settings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Native device info exposed to React Native.
 */
class DeviceInfoModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "DeviceInfo"

    @ReactMethod
    fun getHardwareDeviceId(promise: Promise) {
        try {
            // This can be null; a null part is dropped like a blank one.
            val androidId = Settings.Secure.getString(
                reactContext.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            val model = Build.MODEL?.trim().orEmpty()
            val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
            // From Android O onward the serial comes from getSerial, and a SecurityException here
            // leaves the serial empty.
            val serial =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        Build.getSerial()
                    } catch (_: SecurityException) {
                        ""
                    }
                } else {
                    // Below Android O the serial is read from the Build.SERIAL field.
                    Build.SERIAL ?: ""
                }

            // For example, "abc", "Maker", "M1" and "unknown" become "abc:Maker:M1". If every part
            // is dropped, the result falls back to the raw androidId, or to "" when that is null.
            val id = listOf(androidId, manufacturer, model, serial)
                .mapNotNull { it?.trim() }
                .filter { it.isNotEmpty() && it != "unknown" }
                .joinToString(":")
                .ifEmpty { androidId ?: "" }

            promise.resolve(id)
        } catch (e: Exception) {
            promise.reject("HW_ID_FAILED", e.message, e)
        }
    }
}
