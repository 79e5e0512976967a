// Stand-in for Notifee's EventBus: each posted event is kept and printed.
package app.bus;

import java.util.ArrayList;
import java.util.List;

public final class EventBus {
    private EventBus() {}

    public static final List<Object> posted = new ArrayList<>();

    public static void post(Object event) {
        posted.add(event);
        System.out.println("[Notifee event] " + event);
    }
}
