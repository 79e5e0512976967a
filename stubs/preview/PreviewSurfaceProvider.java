// Stand-in for CameraX's TextureViewImplementation (the same class as app.preview.PreviewSurfaceProvider).
package preview;

public class PreviewSurfaceProvider extends app.preview.PreviewSurfaceProvider {
}
