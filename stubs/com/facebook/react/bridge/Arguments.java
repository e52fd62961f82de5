// Stand-in for React Native's Arguments (host framework): makes the maps and arrays that go to
// JavaScript, here plain in-memory ones.
package com.facebook.react.bridge;

public final class Arguments {
  private Arguments() {}

  public static JavaOnlyMap createMap() {
    return new JavaOnlyMap();
  }

  public static JavaOnlyArray createArray() {
    return new JavaOnlyArray();
  }
}
