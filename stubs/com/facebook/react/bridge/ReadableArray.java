// Stand-in for React Native's ReadableArray (host framework): a JavaScript array as native code
// reads it.
package com.facebook.react.bridge;

public interface ReadableArray {
  int size();

  ReadableType getType(int index);

  boolean getBoolean(int index);

  double getDouble(int index);

  String getString(int index);

  ReadableMap getMap(int index);
}
