// Stand-in for React Native's ReactNativeApplicationEntryPoint (host framework). On a device it
// loads React Native's native libraries, which cannot load on a JVM; here there is nothing to load.
package com.facebook.react;

import android.content.Context;

public final class ReactNativeApplicationEntryPoint {
  private ReactNativeApplicationEntryPoint() {}

  public static void loadReactNative(Context context) {}
}
