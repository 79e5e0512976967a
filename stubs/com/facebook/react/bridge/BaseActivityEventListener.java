// Stand-in for React Native's BaseActivityEventListener: told of activity results; ignores them.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

public class BaseActivityEventListener {
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}
}
