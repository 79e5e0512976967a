// Stand-in for Guava's AsyncFunction (the same type as futures.AsyncTransform).
package app.futures;

import app.concurrent.TaskResult;

public interface TaskCallable extends futures.AsyncTransform {
    @Override
    TaskResult apply(Object input);
}
