// Stand-in for a library initializer that runs once.
package app.init;

public class OneShotInitializer {
    public boolean initialized;

    public void initialize() {
        initialized = true;
    }
}
