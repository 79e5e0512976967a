// Stand-in for Firebase transport's TransportContext.
package app.request;

import app.output.SurfaceOutput;
import app.priority.Priority;

public class EventRequest {
    public Priority priority;
    public String backendName;
    public Object extras;

    /**
     * Priority starts null here, while Firebase transport's builder starts it at DEFAULT.
     */
    public static SurfaceOutput builder() {
        return new SurfaceOutput();
    }
}
