// Stand-in for CameraX's ImageCaptureConfig: its options and the quality and rotation keys.
package app.camera;

public class ImageConfig {
    public static final OptionKey QUALITY_OPTION = new OptionKey("camerax.core.imageCapture.jpegCompressionQuality");
    public static final OptionKey ROTATION_OPTION = new OptionKey("camerax.core.imageOutput.targetRotation");

    public ConfigProvider options;

    public ImageConfig(ConfigProvider options) {
        this.options = options;
    }
}
