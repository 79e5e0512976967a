// Stand-in for CameraX's OpenGlRenderer GL state: initialized flag, GL thread, input format and config.
package app.gl;

import app.glutil.FrameFormat;
import java.util.concurrent.atomic.AtomicBoolean;

public class RenderState {
    public AtomicBoolean initialized = new AtomicBoolean();
    public Thread glThread;
    public FrameFormat inputFormat = FrameFormat.DEFAULT;
    public Object config;

    public void applyFormat(Object config) {
    }
}
