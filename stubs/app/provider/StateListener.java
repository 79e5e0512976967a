// Stand-in for a CameraX state listener.
package app.provider;

public interface StateListener {
    void update(Object key, StateValue value, StateObserver observer);
}
