// Stand-in for a React Native view-manager lambda holder under a shrunk name.
package com.facebook.react.uimanager;

public class b_2 {
}
