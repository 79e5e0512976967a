// Stand-in for androidx.work ConstraintTrackingWorker's log tag.
package worktags;

public final class Tag {
    private Tag() {}

    public static final String TAG = "WM-ConstraintTrkngWrkr";
}
