// Stand-in for React Native's Promise (host framework): the JavaScript caller hands one in and
// reads the call's result from it.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);

  void reject(String code, String message, Throwable throwable);
}
