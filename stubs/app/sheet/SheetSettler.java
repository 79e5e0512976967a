// Stand-in for Material's SideSheetBehavior StateSettlingTracker.
package app.sheet;

public class SheetSettler {
    public boolean posted;
    public Object behavior;
    public int targetState;

    public void settleTo(int state) {
    }
}
