// Stand-in for androidx.appcompat's SearchView: its close listener.
package androidx.appcompat.widget;

public class SearchView {
    public interface OnCloseListener {
        boolean onClose();
    }
}
