// Stand-in for WebRTCModule's create-answer SdpObserver under its shrunk name: c = the module.
package com.gardalor.WebRTCModule;

public class W_2 {
  public WebRTCModule c;
}
