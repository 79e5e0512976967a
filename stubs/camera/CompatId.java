// Stand-in for CameraX's Identifier: the compatibility id of a camera identifier.
package camera;

public class CompatId {}
