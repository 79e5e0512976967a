// Stand-in for @react-native-community/geolocation's success and error callbacks: React Native
// Callbacks under the names its permission callback casts to.
package com.reactnativecommunity.geolocation

typealias SuccessCallback = com.facebook.react.bridge.Callback

typealias ErrorCallback = com.facebook.react.bridge.Callback
