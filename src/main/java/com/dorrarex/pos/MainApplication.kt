/*
 * Sets up the React Native application. The React host is created lazily from the autolinked
 * package list plus three local packages. onCreate sets the release level, loads React Native and
 * notifies Expo's lifecycle dispatcher. It then schedules a deferred ZcsSdkHolder initialisation
 * so that this work does not run during startup itself.
 */
package com.dorrarex.pos

import android.app.Application
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {
  /**
   * Because of lazy, the package list and the host are built on the first access to reactHost, and
   * that value is reused afterwards.
   */
  private val reactHostDelegate: ReactHost by lazy {
    val packages = PackageList(this).packages
    packages.add(SilentPrintPackage())
    packages.add(CustomerDisplayPackage())
    packages.add(DeviceInfoPackage())

    ExpoReactHostFactory.getDefaultReactHost(applicationContext, packages)
  }

  override val reactHost: ReactHost
    get() = reactHostDelegate

  override fun onCreate() {
    super.onCreate()
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      // "stable".uppercase() gives "STABLE", and the catch falls back to that same constant.
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)

    // Initialise the ZCS SDK on a background thread, 4 s after startup.
    Handler(Looper.getMainLooper()).postDelayed({
      // The delayed runnable only starts this thread, so the init work stays off the main looper.
      // Any Throwable, errors included, is logged and swallowed.
      Thread {
        try {
          ZcsSdkHolder.ensureInit(applicationContext)
        } catch (e: Throwable) {
          Log.w("MainApplication", "Deferred ZCS init skipped", e)
        }
      }.start()
    }, 4000)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // This forwards configuration changes to Expo modules after the platform has handled them.
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
