// Stand-in for CameraX's UseCaseConfig: the capture-type key.
package app.camera;

public interface TargetOption {
    OptionKey SHARING_MODE_OPTION = new OptionKey("camerax.core.useCase.captureType");
}
