// Stand-in for React Native's ErrorType.
package errors;

public class ErrorKind {}
