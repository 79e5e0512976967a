// Stand-in for Google Play services' Task, once complete (the same class as tasks.PendingTask): its result or its failure.
package tasks;

public class CompletedTask extends PendingTask {
  private final Object result;
  private final Exception exception;

  public CompletedTask(Object result, Exception exception) {
    this.result = result;
    this.exception = exception;
  }

  public boolean isSuccessful() {
    return exception == null;
  }

  public Object getResult() {
    return result;
  }

  public Exception getException() {
    return exception;
  }
}
