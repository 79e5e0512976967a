// Stand-in for CameraX's UseCaseConfig.Builder.
package app.camera;

public interface UseCaseConfigFactory {
    TargetOption getUseCaseConfig();
}
