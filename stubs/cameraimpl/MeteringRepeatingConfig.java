// Stand-in for CameraX's MeteringRepeatingConfig.
package cameraimpl;

public class MeteringRepeatingConfig {}
