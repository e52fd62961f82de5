// Stand-in for React Native's ReactHost (host framework): owns the one ReactContext and follows
// the resumed ReactActivity. No JavaScript runs.
package com.facebook.react

import android.app.Activity
import com.facebook.react.bridge.ReactContext

interface ReactHost {
  val currentReactContext: ReactContext?

  fun onHostResume(activity: Activity?)

  fun onHostPause(activity: Activity?)
}
