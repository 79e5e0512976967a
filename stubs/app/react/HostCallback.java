// Stand-in for a React Native host callback.
package app.react;

public class HostCallback {
}
