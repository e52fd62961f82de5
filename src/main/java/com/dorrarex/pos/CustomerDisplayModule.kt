/*
 * A React Native module named "CustomerDisplay" that passes JavaScript calls to
 * CustomerDisplayHardware and turns its callback results into promise resolutions or rejections.
 * The cart methods first convert the incoming ReadableMap into a JSONObject, while the HTML
 * methods pass their string through unchanged. Every method that draws needs the current activity
 * and rejects with NO_ACTIVITY when there is none. hasSecondaryDisplay, getDisplayInfo and hide
 * run without an activity. getDisplayInfo copies the hardware JSON into a bridge map and keeps the
 * optional keys only when they are present.
 */
package com.dorrarex.pos

import android.app.Activity
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import org.json.JSONArray
import org.json.JSONObject

class CustomerDisplayModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "CustomerDisplay"

    /**
     * This is null when React has no current activity, so the four drawing methods check it before
     * any hardware call.
     */
    private fun activityOrNull(): Activity? = reactApplicationContext.currentActivity

    @ReactMethod
    fun hasSecondaryDisplay(promise: Promise) {
        try {
            promise.resolve(CustomerDisplayHardware.hasSecondary(reactContext))
        } catch (_: Throwable) {
            // Any Throwable, errors included, is reported as false, so this promise never rejects.
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun getDisplayInfo(promise: Promise) {
        try {
            val info = CustomerDisplayHardware.getDisplayInfo(reactContext)
            val map = Arguments.createMap()
            val displaysArr = Arguments.createArray()
            // optJSONArray gives null when the key is missing or is not an array, and then
            // JavaScript receives an empty displays array.
            val displays = info.optJSONArray("displays")
            if (displays != null) {
                for (i in 0 until displays.length()) {
                    val d = displays.getJSONObject(i)
                    val dm = Arguments.createMap()
                    // The opt getters fall back to 0, "" and false for missing fields, so a
                    // malformed entry still yields a complete map.
                    dm.putInt("displayId", d.optInt("displayId"))
                    dm.putString("name", d.optString("name"))
                    dm.putBoolean("isDefault", d.optBoolean("isDefault"))
                    dm.putString("source", d.optString("source"))
                    displaysArr.pushMap(dm)
                }
            }
            map.putArray("displays", displaysArr)
            // The count defaults to 1 when the hardware JSON has no count key.
            map.putInt("count", info.optInt("count", 1))
            map.putBoolean("hasSecondary", info.optBoolean("hasSecondary"))
            // These has() checks leave the keys out entirely rather than sending false, 0 or "",
            // so JavaScript sees them as undefined.
            if (info.has("zcsSdk")) {
                map.putBoolean("zcsSdk", info.optBoolean("zcsSdk"))
            }
            if (info.has("secondaryDisplayId")) {
                map.putInt("secondaryDisplayId", info.optInt("secondaryDisplayId"))
            }
            if (info.has("secondaryName")) {
                map.putString("secondaryName", info.optString("secondaryName"))
            }
            promise.resolve(map)
        } catch (e: Exception) {
            // Only Exception is caught here, unlike hasSecondaryDisplay, which catches every
            // Throwable.
            promise.reject("INFO_FAILED", e.message, e)
        }
    }

    @ReactMethod
    fun showCart(payload: ReadableMap, promise: Promise) {
        val activity = activityOrNull()
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "No activity available for customer display")
            return
        }
        try {
            val json = readableMapToJson(payload)
            // On success the callback's reason doubles as the reported mode, and a null reason
            // becomes "zcs_cart".
            CustomerDisplayHardware.showCart(activity, json) { ok, reason ->
                if (ok) {
                    val res = Arguments.createMap()
                    res.putBoolean("success", true)
                    res.putString("mode", reason ?: "zcs_cart")
                    promise.resolve(res)
                } else {
                    promise.reject("SHOW_FAILED", reason ?: "Customer display failed")
                }
            }
        } catch (e: Exception) {
            // This catches failures thrown while converting the payload or while calling showCart
            // itself, before any callback runs.
            promise.reject("SHOW_FAILED", e.message, e)
        }
    }

    @ReactMethod
    fun updateCart(payload: ReadableMap, promise: Promise) {
        val activity = activityOrNull()
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "No activity available for customer display")
            return
        }
        try {
            val json = readableMapToJson(payload)
            // This is the same pattern as showCart, with "zcs_cart_update" as the default mode and
            // UPDATE_FAILED as the rejection code.
            CustomerDisplayHardware.updateCart(activity, json) { ok, reason ->
                if (ok) {
                    val res = Arguments.createMap()
                    res.putBoolean("success", true)
                    res.putString("mode", reason ?: "zcs_cart_update")
                    promise.resolve(res)
                } else {
                    promise.reject("UPDATE_FAILED", reason ?: "Customer display update failed")
                }
            }
        } catch (e: Exception) {
            promise.reject("UPDATE_FAILED", e.message, e)
        }
    }

    @ReactMethod
    fun show(html: String, promise: Promise) {
        val activity = activityOrNull()
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "No activity available for customer display")
            return
        }
        // The HTML string is handed over unchanged, and a null success reason becomes the mode
        // "hardware".
        CustomerDisplayHardware.showHtml(activity, html) { ok, reason ->
            if (ok) {
                val res = Arguments.createMap()
                res.putBoolean("success", true)
                res.putString("mode", reason ?: "hardware")
                promise.resolve(res)
            } else {
                promise.reject("SHOW_FAILED", reason ?: "Customer display failed")
            }
        }
    }

    @ReactMethod
    fun update(html: String, promise: Promise) {
        val activity = activityOrNull()
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "No activity available for customer display")
            return
        }
        CustomerDisplayHardware.updateHtml(activity, html) { ok, reason ->
            if (ok) {
                val res = Arguments.createMap()
                res.putBoolean("success", true)
                res.putString("mode", reason ?: "hardware_update")
                promise.resolve(res)
            } else {
                promise.reject("UPDATE_FAILED", reason ?: "Customer display update failed")
            }
        }
    }

    @ReactMethod
    fun hide(promise: Promise) {
        // hide never rejects, and the boolean from the callback is returned as success instead.
        CustomerDisplayHardware.hide { ok ->
            val res = Arguments.createMap()
            res.putBoolean("success", ok)
            promise.resolve(res)
        }
    }

    /**
     * This converts the map recursively, key by key, and turns every number into a double, so an
     * integer 3 becomes 3.0 in the JSON.
     */
    private fun readableMapToJson(map: ReadableMap): JSONObject {
        val json = JSONObject()
        val iter = map.keySetIterator()
        while (iter.hasNextKey()) {
            val key = iter.nextKey()
            when (map.getType(key)) {
                ReadableType.Null -> json.put(key, JSONObject.NULL)
                ReadableType.Boolean -> json.put(key, map.getBoolean(key))
                ReadableType.Number -> json.put(key, map.getDouble(key))
                ReadableType.String -> json.put(key, map.getString(key))
                // The !! is backed by the type check, because getType reported Map for this key.
                ReadableType.Map -> json.put(key, readableMapToJson(map.getMap(key)!!))
                ReadableType.Array -> {
                    val arr = map.getArray(key)!!
                    val jsonArr = JSONArray()
                    for (i in 0 until arr.size()) {
                        when (arr.getType(i)) {
                            ReadableType.Null -> jsonArr.put(JSONObject.NULL)
                            ReadableType.Boolean -> jsonArr.put(arr.getBoolean(i))
                            ReadableType.Number -> jsonArr.put(arr.getDouble(i))
                            ReadableType.String -> jsonArr.put(arr.getString(i))
                            // The else branch skips an element whose type is not listed, such as a
                            // nested array, so [[1], 2] becomes [2.0].
                            ReadableType.Map ->
                                jsonArr.put(readableMapToJson(arr.getMap(i)!!))
                            else -> {}
                        }
                    }
                    json.put(key, jsonArr)
                }
            }
        }
        return json
    }
}
