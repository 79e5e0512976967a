// Stand-in for CameraX's quirk of the same name (a marker class).
package androidx.camera.video.internal.compat.quirk;

public class DeactivateEncoderSurfaceBeforeStopEncoderQuirk {
}
