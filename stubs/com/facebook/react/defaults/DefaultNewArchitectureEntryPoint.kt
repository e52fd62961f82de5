// Stand-in for React Native's DefaultNewArchitectureEntryPoint (host framework): the
// new-architecture settings the app reads and sets.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  val fabricEnabled: Boolean = true
}
