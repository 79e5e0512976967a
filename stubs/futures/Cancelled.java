// Stand-in for Guava AbstractFuture's Cancellation value.
package futures;

public class Cancelled {
}
