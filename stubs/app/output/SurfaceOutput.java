// Stand-in for Firebase transport's TransportContext.Builder: first the name, second the extras, third the priority.
package app.output;

import app.priority.Priority;
import app.request.EventRequest;

public class SurfaceOutput {
    public Object first;
    public Object second;
    public Object third;

    public SurfaceOutput setName(String name) {
        first = name;
        return this;
    }

    public EventRequest build() {
        EventRequest request = new EventRequest();
        request.backendName = (String) first;
        request.extras = second;
        request.priority = (Priority) third;
        return request;
    }
}
