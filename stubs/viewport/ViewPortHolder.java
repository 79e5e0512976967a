// Stand-in for a VisionCamera/ML Kit view-port holder.
package viewport;

public class ViewPortHolder {
    public void refresh() {
    }

    public Object getViewPort() {
        return null;
    }
}
