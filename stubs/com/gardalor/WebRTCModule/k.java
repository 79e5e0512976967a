// Stand-in for react-native-screens' tab-selected listener under its shrunk name: X = the tabs container.
package com.gardalor.WebRTCModule;

public class k {
  public Object X;
}
