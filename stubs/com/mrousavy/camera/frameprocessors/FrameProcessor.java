// Stand-in for VisionCamera's FrameProcessor.
package com.mrousavy.camera.frameprocessors;

public class FrameProcessor {}
