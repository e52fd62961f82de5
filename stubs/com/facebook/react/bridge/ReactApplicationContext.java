// Stand-in for React Native's ReactApplicationContext (host framework): the one context that the
// host creates around the application.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
  public ReactApplicationContext(Context context) {
    super(context);
  }
}
