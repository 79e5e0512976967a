// Stand-in for a CameraX state observer.
package app.provider;

public class StateObserver {
}
