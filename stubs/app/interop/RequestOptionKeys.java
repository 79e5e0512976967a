// Stand-in for Camera2 interop's Camera2ImplConfig.createCaptureRequestOption.
package app.interop;

import android.hardware.camera2.CaptureRequest;
import app.camera.OptionKey;

public final class RequestOptionKeys {
    private RequestOptionKeys() {}

    public static OptionKey keyFor(CaptureRequest.Key key) {
        // Only the name is kept; Camera2 interop also stores the CaptureRequest.Key as the
        // option's token.
        return new OptionKey("camera2.captureRequest.option." + key.getName());
    }
}
