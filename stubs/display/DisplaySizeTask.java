// Stand-in for react-native-webrtc's rotation task (under the name the rotation listener uses):
// on the module's executor, the screen capturer takes the display's new size.
package display;

import com.gardalor.WebRTCModule.DisplayRotationListener;

public class DisplaySizeTask implements Runnable {
  private final DisplayRotationListener listener;
  private final int width;
  private final int height;

  public DisplaySizeTask(DisplayRotationListener listener, int width, int height, int kind) {
    this.listener = listener;
    this.width = width;
    this.height = height;
  }

  @Override
  public void run() {
    listener.module.changeCaptureFormat(width, height, listener.module.fps);
  }
}
