// Stand-in for a library completion listener.
package tasks;

public interface CompletionListener {
  void onComplete(PendingTask task);
}
