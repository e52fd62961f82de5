// Stand-in for React Native's ReactApplication (host framework; its runtime needs native libraries
// that cannot load on a JVM): the application that owns the React host.
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
