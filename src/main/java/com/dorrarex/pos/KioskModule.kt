/*
 * Switches the current activity into or out of lock task mode for React Native under the name
 * "Kiosk". All window and lock task work runs on the UI thread. If startLockTask throws, immersive
 * fullscreen flags are set instead. Disabling stops lock task only while one is active and then
 * clears those flags. The promise resolves true in every path that finishes, including the
 * fallback.
 */
package com.dorrarex.pos

import android.app.ActivityManager
import android.content.Context
import android.view.View
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class KioskModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "Kiosk"

    @ReactMethod
    fun setKioskMode(enabled: Boolean, promise: Promise) {
        val activity = reactContext.currentActivity
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "No activity available for kiosk mode")
            return
        }

        // The promise is settled inside this runnable, so it resolves only after the UI thread has
        // applied the change.
        activity.runOnUiThread {
            try {
                if (enabled) {
                    try {
                        activity.startLockTask()
                    } catch (_: Exception) {
                        // After this fallback the promise still resolves true, so JavaScript
                        // cannot tell lock task mode apart from immersive mode.
                        activity.window.decorView.systemUiVisibility =
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                                View.SYSTEM_UI_FLAG_FULLSCREEN
                    }
                } else {
                    val am =
                        activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    // stopLockTask is called only while a lock task is active. Disabling also
                    // clears the immersive flags of the fallback, so the bars come back.
                    if (am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE) {
                        try {
                            activity.stopLockTask()
                        } catch (_: Exception) {
                        }
                    }
                    val decor = activity.window.decorView
                    // Masking with the inverse clears only these three bits and keeps any other
                    // system UI flags already set.
                    decor.systemUiVisibility = decor.systemUiVisibility and (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN).inv()
                }
                promise.resolve(true)
            } catch (e: Exception) {
                // Only exceptions thrown outside the inner catches reach this point, for example
                // from getSystemService or from the window.
                promise.reject("KIOSK_FAILED", e.message, e)
            }
        }
    }
}
