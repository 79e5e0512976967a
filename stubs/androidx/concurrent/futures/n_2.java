// Stand-in for androidx.concurrent's CallbackToFutureAdapter.SafeFuture: the future handed out, over the settable one in X.
package androidx.concurrent.futures;

public class n_2 extends ResolvableFuture {
    public final ResolvableFuture X = this;
}
