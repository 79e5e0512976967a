// Stand-in for React Native's PermissionAwareActivity: an activity that asks for permissions.
package com.facebook.react.modules.core;

public interface PermissionAwareActivity {
  boolean shouldShowRequestPermissionRationale(String permission);
}
