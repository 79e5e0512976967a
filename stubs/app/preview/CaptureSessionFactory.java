// Stand-in for Camera2's capture session factory.
package app.preview;

public class CaptureSessionFactory {
}
