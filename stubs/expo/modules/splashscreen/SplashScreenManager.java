// Stand-in for Expo's SplashScreenManager (host framework). On a device it keeps the splash image
// up until the JavaScript app has drawn; no JavaScript app runs here, so there is nothing to keep
// the splash for.
package expo.modules.splashscreen;

import android.app.Activity;

public final class SplashScreenManager {
  private SplashScreenManager() {}

  public static void registerOnActivity(Activity activity) {}
}
