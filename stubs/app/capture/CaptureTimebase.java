// Stand-in for CameraX's Timebase.
package app.capture;

public class CaptureTimebase {
}
