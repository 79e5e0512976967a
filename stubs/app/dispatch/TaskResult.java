// Stand-in for CameraX's capture result handed to a result listener.
package app.dispatch;

public class TaskResult {}
