// Stand-in for a Guava Function.
package functions;

public interface ValueFunction {
    Object transform(Object input);
}
