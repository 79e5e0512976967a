// Stand-in for Firebase transport's EventStoreConfig.
package app.eventstore;

public class QueryConfig {
    public int batchSize;
}
