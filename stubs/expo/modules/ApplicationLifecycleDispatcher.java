// Stand-in for Expo's ApplicationLifecycleDispatcher (host framework). On a device it forwards the
// application's lifecycle to the Expo modules that listen; none are part of this project, so
// there is no one to tell.
package expo.modules;

import android.app.Application;
import android.content.res.Configuration;

public final class ApplicationLifecycleDispatcher {
  private ApplicationLifecycleDispatcher() {}

  public static void onApplicationCreate(Application application) {}

  public static void onConfigurationChanged(Application application, Configuration newConfig) {}
}
