// Stand-in for androidx.core's Consumer.
package app.listeners;

public interface EventListener2 {
    void accept(Object value);
}
