// Stand-in for react-native-webrtc's VideoTrackAdapter (under the name the observer uses): the
// per-connection watch of remote video tracks for mute changes, with its timer. No frames arrive
// in the plain engine, so it is only set up.
package tracks;

import com.gardalor.WebRTCModule.WebRTCModule;
import java.util.HashMap;
import java.util.Timer;

public class VideoTrackMuteMonitor {
  public HashMap trackStates;
  public Timer timer;
  public int peerConnectionId;
  public WebRTCModule module;
}
