// Stand-in for React Native's ReactActivityDelegate (host framework): ties a ReactActivity to the
// application's React host. On a device it also renders the JavaScript component, which is not
// part of this project.
package com.facebook.react;

import android.app.Activity;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  protected ReactHost getReactHost() {
    return ((ReactApplication) activity.getApplication()).getReactHost();
  }

  /** Starting the activity starts the host, which creates the context and every module. */
  public void onCreate() {
    getReactHost();
  }

  public void onResume() {
    getReactHost().onHostResume(activity);
  }

  public void onPause() {
    getReactHost().onHostPause(activity);
  }
}
