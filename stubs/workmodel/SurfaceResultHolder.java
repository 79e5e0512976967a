// Stand-in for a library holder queued with a flag.
package workmodel;

public class SurfaceResultHolder {
}
