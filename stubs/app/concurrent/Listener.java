// Stand-in for a React Native host callback taking an enabled flag.
package app.concurrent;

public interface Listener {
    void applyEnabled(boolean enabled);
}
