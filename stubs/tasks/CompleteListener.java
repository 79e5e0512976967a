// Stand-in for Google Play services' OnCompleteListener: told when a task completes (tasks.CompletionListener is this interface).
package tasks;

public interface CompleteListener {
  void onComplete(CompletedTask task);
}
