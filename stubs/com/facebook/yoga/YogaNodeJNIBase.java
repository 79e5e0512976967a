// Stand-in for Yoga's YogaNodeJNIBase: the layout node a measure function is asked about.
package com.facebook.yoga;

public abstract class YogaNodeJNIBase {}
