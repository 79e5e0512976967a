// Stand-in for a CameraX state value.
package app.provider;

public class StateValue {
}
