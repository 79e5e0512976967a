// Stand-in for CameraX's VideoEncoderSession output.
package app.video;

public class VideoOutputController {
    public void release() {
    }
}
