// Stand-in for React Native's DefaultNewArchitectureEntryPoint. The real one loads native
// libraries; here loading only turns the new architecture on.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  var fabricEnabled: Boolean = false
    private set

  @JvmStatic
  fun load() {
    fabricEnabled = true
  }
}
