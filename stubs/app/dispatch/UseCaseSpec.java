// Stand-in for a CameraX effects stream spec.
package app.dispatch;

public class UseCaseSpec {
}
