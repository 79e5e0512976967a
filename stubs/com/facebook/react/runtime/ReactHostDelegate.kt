// Stand-in for React Native's ReactHostDelegate: what a host is built from.
package com.facebook.react.runtime

import com.facebook.react.ReactPackage

interface ReactHostDelegate {
  val reactPackages: List<ReactPackage>

  fun handleInstanceException(error: Exception)
}
