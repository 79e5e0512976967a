// Stand-in for React Native's DevSupportManagerBase under its shrunk name: k = last error
// message, l = its stack, m = its type, s = the RedBox surface.
package com.facebook.react.devsupport;

import devtools.DialogSurfaceDelegate;
import errors.ErrorKind;

public class G_2 {
  public String k;
  public a0_2[] l;
  public ErrorKind m;
  public DialogSurfaceDelegate s;
}
