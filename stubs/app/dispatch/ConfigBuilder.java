// Stand-in for CameraX's ExtendableBuilder: the mutable config it builds.
package app.dispatch;

public interface ConfigBuilder {
    app.camera.OptionsContainer getMutableConfig();
}
