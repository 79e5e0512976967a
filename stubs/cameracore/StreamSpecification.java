// Stand-in for CameraX's StreamSpec.
package cameracore;

public class StreamSpecification {}
