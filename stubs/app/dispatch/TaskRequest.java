// Stand-in for CameraX's capture request handed to a result listener.
package app.dispatch;

public class TaskRequest {}
