// Stand-in for React Native's JavaOnlyMap (host framework): a plain in-memory map that native code
// writes and JavaScript (here a test) reads back as a ReadableMap.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Unlike React Native's JavaOnlyMap, which wraps a private map, this stub is itself a HashMap, so
 * callers can also read and change entries through the Map methods.
 */
public class JavaOnlyMap extends HashMap<String, Object> implements ReadableMap {
  static ReadableType typeOf(Object value) {
    if (value == null) return ReadableType.Null;
    if (value instanceof Boolean) return ReadableType.Boolean;
    if (value instanceof Number) return ReadableType.Number;
    if (value instanceof ReadableMap) return ReadableType.Map;
    if (value instanceof ReadableArray) return ReadableType.Array;
    return ReadableType.String;
  }

  public void putString(String key, String value) {
    put(key, value);
  }

  public void putBoolean(String key, boolean value) {
    put(key, value);
  }

  public void putInt(String key, int value) {
    put(key, value);
  }

  public void putDouble(String key, double value) {
    put(key, value);
  }

  public void putArray(String key, ReadableArray value) {
    put(key, value);
  }

  @Override
  public ReadableMapKeySetIterator keySetIterator() {
    Iterator<String> keys = keySet().iterator();
    return new ReadableMapKeySetIterator() {
      @Override
      public boolean hasNextKey() {
        return keys.hasNext();
      }

      @Override
      public String nextKey() {
        return keys.next();
      }
    };
  }

  @Override
  public ReadableType getType(String name) {
    return typeOf(get(name));
  }

  @Override
  public boolean getBoolean(String name) {
    return (Boolean) get(name);
  }

  @Override
  public double getDouble(String name) {
    return ((Number) get(name)).doubleValue();
  }

  @Override
  public String getString(String name) {
    return (String) get(name);
  }

  @Override
  public ReadableMap getMap(String name) {
    return (ReadableMap) get(name);
  }

  @Override
  public ReadableArray getArray(String name) {
    return (ReadableArray) get(name);
  }
}
