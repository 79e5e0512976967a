// Stand-in for the exception thrown on a state that cannot be merged.
package errors;

public class UnexpectedStateException extends IllegalStateException {}
