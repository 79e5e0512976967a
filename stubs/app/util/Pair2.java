// Stand-in for androidx.core's Pair.
package app.util;

/**
 * Holds two values; unlike androidx.core's Pair, it has no equals, hashCode or toString.
 */
public class Pair2 {
    public final Object first;
    public final Object second;

    public Pair2(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
