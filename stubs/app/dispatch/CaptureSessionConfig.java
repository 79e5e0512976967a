// Stand-in for a Camera2 capture session config, which also takes image requests.
package app.dispatch;

public class CaptureSessionConfig {
}
