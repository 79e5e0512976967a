// Stand-in for media3's Assertions.
package mediautil;

public final class Checks {
    private Checks() {}

    public static void checkArgument(boolean expression) {
        if (!expression) throw new IllegalArgumentException();
    }
}
