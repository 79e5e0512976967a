// Stand-in for R8's when-mapping of CameraX AudioSource states.
package util;

public final class StateUtil {
    private StateUtil() {}

    public static int indexOf(int state) {
        return state;
    }
}
