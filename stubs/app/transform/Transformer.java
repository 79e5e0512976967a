// Stand-in for Firebase transport's SQLiteEventStore.Function.
package app.transform;

public interface Transformer {
    Object applyTo(Object input);
}
