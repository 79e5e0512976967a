// Stand-in for a library callback interface with no member left.
package app.guard;

public interface ErrorHandler {
}
