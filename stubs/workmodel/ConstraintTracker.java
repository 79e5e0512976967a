// Stand-in for androidx.work's WorkConstraintsTracker.
package workmodel;

import androidx.work.impl.workers.ConstraintTrackingWorker;
import java.util.List;

public class ConstraintTracker {
    public ConstraintTracker(Object trackers, ConstraintTrackingWorker worker) {
    }

    public void replaceSpecs(List<?> specs) {
    }

    /**
     * Always true here; androidx.work checks each constraint controller.
     */
    public boolean constraintsMet(String workSpecId) {
        return true;
    }
}
