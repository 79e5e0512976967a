// Stand-in for CameraX's ImageCapture use case: its camera, request queue, configs and the
// session config list it attached. The capture engine is not modelled.
package app.dispatch;

import cameracore.CaptureSessionConfig;
import cameracore.PhotoCaptureConfig;
import cameracore.StreamSpecification;
import capturepipeline.PictureRequestQueue;
import com.mrousavy.camera.core.extensions.ImageCapture_takePictureKt$takePicture$2$1;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

public class PhotoCapture {
  public Object camera;
  public String cameraId;
  public PictureRequestQueue requestQueue = new PictureRequestQueue();
  public Object currentConfig;
  public StreamSpecification attachedStreamSpec;
  public SessionConfigBuilder sessionConfigBuilder;
  public List<?> attachedSessionConfigs = Collections.emptyList();

  public Object getCamera() { return camera; }

  public String getCameraId() { return cameraId; }

  public void clearPipeline(boolean keepRequests) {
    sessionConfigBuilder = null;
  }

  public SessionConfigBuilder createPipeline(String cameraId, PhotoCaptureConfig config, StreamSpecification streamSpec) {
    return new SessionConfigBuilder();
  }

  public void updateSessionConfig(List<?> sessionConfigs) {
    attachedSessionConfigs = sessionConfigs;
  }

  public void notifyReset() {}

  /**
   * Empty in this stub, so callback is never called; CameraX captures, then reports the saved
   * result or an error.
   */
  public void takePicture(CaptureOptions options, Executor executor, ImageCapture_takePictureKt$takePicture$2$1 callback) {}

  // Stand-in for SessionConfig.Builder.
  public static class SessionConfigBuilder {
    public Object build() {
      return new CaptureSessionConfig();
    }
  }
}
