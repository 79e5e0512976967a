// Stand-in for Yoga's YogaMeasureFunction (under the name the shadow node uses): measures a node,
// answering its size packed into a long.
package E5;

import com.facebook.yoga.YogaNodeJNIBase;

public interface i_2 {
  long a(YogaNodeJNIBase node, float width, j widthMode, float height, j heightMode);
}
