// Stand-in for androidx.transition's SeekController spring end listener.
package app.transition;

public class SeekEndListener {
    public SeekController controller;
}
