// Stand-in for Guava's AsyncFunction.
package futures;

public interface AsyncTransform {
    TaskResult apply(Object input);
}
