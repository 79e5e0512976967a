// Stand-in for react-native-webrtc's MediaProjectionService: the foreground service screen capture
// runs under; q is the static its launcher reads first. Nothing here starts it.
package com.gardalor.WebRTCModule;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MediaProjectionService extends Service {
  public static Object q;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
