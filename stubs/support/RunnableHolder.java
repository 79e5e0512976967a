// Stand-in for a library holder of one pending task.
package support;

public class RunnableHolder {
    public Runnable task;
}
