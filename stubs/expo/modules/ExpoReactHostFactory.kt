// Stand-in for Expo's ExpoReactHostFactory (host framework; React Native's runtime needs native
// libraries that cannot load on a JVM). The host it returns creates one ReactApplicationContext
// and every package's modules, lets a caller reach a module by name through that context, and
// gives the context the current activity while a ReactActivity is resumed. No JavaScript runs.
package expo.modules

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packages: List<ReactPackage>): ReactHost =
    DefaultReactHost(context, packages)

  private class DefaultReactHost(context: Context, packages: List<ReactPackage>) : ReactHost {
    private val reactContext = ReactApplicationContext(context)

    init {
      packages.forEach { reactContext.registerNativeModules(it.createNativeModules(reactContext)) }
    }

    override val currentReactContext: ReactContext
      get() = reactContext

    override fun onHostResume(activity: Activity?) = reactContext.onHostResume(activity)

    override fun onHostPause(activity: Activity?) = reactContext.onHostPause()
  }
}
