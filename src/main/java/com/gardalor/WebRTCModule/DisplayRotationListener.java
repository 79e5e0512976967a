/*
 * On each orientation event, measures the full physical display size of the stored activity and
 * passes the width and height, together with this listener, to TaskRunner.run as a
 * display.DisplaySizeTask.
 */
package com.gardalor.WebRTCModule;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.WindowManager;

public final class DisplayRotationListener extends OrientationEventListener {
  public final DisplaySizeHandler module;
  public final Context context;

  /**
   * The first context backs OrientationEventListener, while the second is kept and must be an
   * Activity, since onOrientationChanged casts it.
   */
  public DisplayRotationListener(DisplaySizeHandler module, Context context, Context context2) {
    super(context);
    this.module = module;
    this.context = context2;
  }

  @Override
  public final void onOrientationChanged(int orientation) {
    Activity activity = (Activity) this.context;
    DisplayMetrics displayMetrics = new DisplayMetrics();
    ((WindowManager) activity.getApplication().getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay()
        .getRealMetrics(displayMetrics);
    int widthPixels = displayMetrics.widthPixels;
    int heightPixels = displayMetrics.heightPixels;
    TaskRunner.run(new display.DisplaySizeTask(this, widthPixels, heightPixels, 1));
  }
}
