// Stand-in for VisionCamera's takePicture callback object (ImageCapture.OnImageSavedCallback).
package com.mrousavy.camera.core.extensions;

public class ImageCapture_takePictureKt$takePicture$2$1 {}
