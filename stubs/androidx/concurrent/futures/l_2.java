// Stand-in for androidx.concurrent's CallbackToFutureAdapter.Resolver under its shrunk name.
package androidx.concurrent.futures;

public interface l_2 {
    Object r(k completer);
}
