// Stand-in for a face-detector result listener.
package listeners;

public interface ResultListener {
    void handleResult(Object result);
}
