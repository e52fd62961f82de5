// Stand-in for React Native's ReleaseLevel (host framework): the release channel of the new
// architecture; only the stable one is used.
package com.facebook.react.common;

public enum ReleaseLevel {
  STABLE
}
