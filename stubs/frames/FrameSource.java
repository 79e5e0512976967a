// Stand-in for a detection result's name and count.
package frames;

public interface FrameSource {
  String getName();

  int getCount();
}
