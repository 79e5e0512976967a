// Stand-in for CameraX's GLUtils.InputFormat.
package app.glutil;

public enum FrameFormat {
    UNKNOWN, DEFAULT, YUV
}
