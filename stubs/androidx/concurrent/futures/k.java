// Stand-in for androidx.concurrent's CallbackToFutureAdapter.Completer under its shrunk name: b is set, c is setException.
package androidx.concurrent.futures;

public class k {
    public final n_2 future;

    public k(n_2 future) {
        this.future = future;
    }

    public boolean b(Object value) {
        return future.set(value);
    }

    public boolean c(Throwable failure) {
        return future.setException(failure);
    }
}
