// Stand-in for Expo's ReactActivityDelegateWrapper (host framework). On a device it lets Expo
// modules hook into the wrapped delegate; none are part of this project, so it acts as the
// delegate it wraps.
package expo.modules;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
  public ReactActivityDelegateWrapper(
      ReactActivity activity, boolean isNewArchitectureEnabled, ReactActivityDelegate delegate) {
    super(activity, delegate.getMainComponentName());
  }
}
