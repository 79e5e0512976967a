// Stand-in for a CameraX AudioSource wrapper.
package holders;

public class Wrapper {
    public Object source;
}
