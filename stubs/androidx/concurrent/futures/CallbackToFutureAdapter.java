// Stand-in for androidx.concurrent's CallbackToFutureAdapter. Its Completer is the shrunk class k,
// so one completer serves both names.
package androidx.concurrent.futures;

public final class CallbackToFutureAdapter {
    private CallbackToFutureAdapter() {}

    public interface Resolver<T> {
        Object attachCompleter(Completer<T> completer) throws Exception;
    }

    public static final class Completer<T> extends k {
        public boolean set(T value) {
            return b(value);
        }

        public boolean setException(Throwable failure) {
            return c(failure);
        }
    }

    public static <T> n_2 getFuture(Resolver<T> resolver) {
        Completer<T> completer = new Completer<>();
        try {
            resolver.attachCompleter(completer);
        } catch (Exception e) {
            completer.setException(e);
        }
        return new n_2(completer.future);
    }
}
