// Stand-in for a holder of a weakly referenced container view.
package app.views;

import java.lang.ref.WeakReference;

public class ContainerReference {
    public WeakReference containerRef;
}
