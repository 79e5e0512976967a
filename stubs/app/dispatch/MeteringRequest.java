// Stand-in for CameraX's FocusMeteringAction.
package app.dispatch;

public class MeteringRequest {
}
