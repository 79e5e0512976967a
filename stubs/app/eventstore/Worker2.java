// Stand-in for Firebase transport's SynchronizationGuard.CriticalSection.
package app.eventstore;

public interface Worker2 {
    Object execute();
}
