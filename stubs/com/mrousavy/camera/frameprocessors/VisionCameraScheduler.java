// Stand-in for VisionCamera's VisionCameraScheduler; a is its posted trigger lambda.
package com.mrousavy.camera.frameprocessors;

public class VisionCameraScheduler {
    public static void a(VisionCameraScheduler scheduler) {
    }
}
