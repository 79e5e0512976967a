// Stand-in for a CameraX capture config: its session.
package app.capture;

import app.dispatch.CameraSession;

public class CameraConfig {
    public CameraSession session;
}
