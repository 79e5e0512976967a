// Stand-in for androidx.dynamicanimation's duration-scale listener, registered with ValueAnimator (API 33+).
package app.animation;

import android.animation.ValueAnimator;

public class DurationScaleListener implements ValueAnimator.DurationScaleChangeListener {
    @Override
    public void onChanged(float scale) {
    }
}
