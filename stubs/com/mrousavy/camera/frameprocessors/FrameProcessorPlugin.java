// Stand-in for VisionCamera's FrameProcessorPlugin: the base of a native frame-processor plugin.
package com.mrousavy.camera.frameprocessors;

public abstract class FrameProcessorPlugin {}
