// Stand-in for react-native-audio-recorder-player's module: the module under its name; its methods are not called from this tree.
package com.dooboolab.audiorecorderplayer;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class RNAudioRecorderPlayerModule extends ReactContextBaseJavaModule {
  public RNAudioRecorderPlayerModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "RNAudioRecorderPlayer";
  }
}
