// Stand-in for React Native's NativeModule (host framework; its runtime needs native libraries
// that cannot load on a JVM). A module is reached from JavaScript by its name.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  /** Called as the host tears the module down, on a reload or when the context is destroyed. */
  default void invalidate() {}
}
