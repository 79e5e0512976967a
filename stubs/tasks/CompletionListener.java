// Stand-in for Google Play services' OnCompleteListener (the same interface as tasks.CompleteListener):
// a completed task reaches onComplete(PendingTask).
package tasks;

public interface CompletionListener extends CompleteListener {
  void onComplete(PendingTask task);

  @Override
  default void onComplete(CompletedTask task) {
    onComplete((PendingTask) task);
  }
}
