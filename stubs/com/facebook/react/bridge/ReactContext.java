// Stand-in for React Native's ReactContext (host framework; its runtime needs native libraries
// that cannot load on a JVM). It holds the native modules by name and the current activity, which
// the host sets while a ReactActivity is resumed. No JavaScript runs.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactContext extends ContextWrapper {
  private final Map<String, NativeModule> modules = new LinkedHashMap<>();
  private volatile Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }

  public void onHostPause() {
    currentActivity = null;
  }

  /** The host registers every package's modules here, once, when it creates this context. */
  public synchronized void registerNativeModules(List<NativeModule> created) {
    for (NativeModule module : created) {
      modules.put(module.getName(), module);
    }
  }

  public synchronized NativeModule getNativeModule(String moduleName) {
    return modules.get(moduleName);
  }

  public synchronized Collection<NativeModule> getNativeModules() {
    return new ArrayList<>(modules.values());
  }
}
