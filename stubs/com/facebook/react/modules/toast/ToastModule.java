// Stand-in for React Native's ToastModule; a = its show lambda. No toast is drawn here.
package com.facebook.react.modules.toast;

public class ToastModule {
  public static void a(ToastModule module, String message, int duration) {}
}
