// Stand-in for Guava's ImmediateFuture.NULL: a future already done with null.
package app.concurrent;

import app.futures.TaskFailure;

public final class EmptyResult {
    private EmptyResult() {}

    public static final TaskResult INSTANCE = new TaskFailure(0, null);
}
