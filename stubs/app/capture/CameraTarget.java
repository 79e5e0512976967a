// Stand-in for CameraX's StreamSharing use case: output is its GL pipeline.
package app.capture;

import app.output.SurfaceOutput;

public class CameraTarget {
    public SurfaceOutput output;
}
