// Stand-in for React Native's JavaOnlyArray (host framework): a plain in-memory list that native
// code writes and JavaScript (here a test) reads back as a ReadableArray.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class JavaOnlyArray implements ReadableArray {
  private final List<Object> values = new ArrayList<>();

  public void pushMap(ReadableMap map) {
    values.add(map);
  }

  @Override
  public int size() {
    return values.size();
  }

  @Override
  public ReadableType getType(int index) {
    return JavaOnlyMap.typeOf(values.get(index));
  }

  @Override
  public boolean getBoolean(int index) {
    return (Boolean) values.get(index);
  }

  @Override
  public double getDouble(int index) {
    return ((Number) values.get(index)).doubleValue();
  }

  @Override
  public String getString(int index) {
    return (String) values.get(index);
  }

  @Override
  public ReadableMap getMap(int index) {
    return (ReadableMap) values.get(index);
  }
}
