// Stand-in for Guava's ImmediateFuture.NULL (the same object as app.concurrent.EmptyResult.INSTANCE).
package futures;

public final class EmptyResult {
    private EmptyResult() {}

    public static final TaskResult NONE = app.concurrent.EmptyResult.INSTANCE;
}
