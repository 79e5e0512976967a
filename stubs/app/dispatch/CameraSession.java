// Stand-in for a CameraX capture session: target is its CameraTarget.
package app.dispatch;

public class CameraSession {
    public Object target;
}
