// Stand-in for CameraX's CameraState.StateError (the AutoValue base of StateError).
package app.dispatch;

public abstract class AbstractStateError {}
