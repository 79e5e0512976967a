// Stand-in for androidx.lifecycle's LifecycleRegistry under a shrunk name: e handles a lifecycle event.
package androidx.lifecycle;

public class v_2 {
    public void e(m_2 event) {
    }
}
