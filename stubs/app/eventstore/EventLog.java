// Stand-in for Firebase transport's ClientHealthMetricsStore.
package app.eventstore;

public interface EventLog {
}
