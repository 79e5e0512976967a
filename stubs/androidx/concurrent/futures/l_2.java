// Stand-in for CallbackToFutureAdapter.Resolver under its shrunk name: r = attachCompleter.
package androidx.concurrent.futures;

public interface l_2 {
  Object r(k completer);
}
