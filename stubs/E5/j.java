// Stand-in for Yoga's YogaMeasureMode (under the name the shadow node uses).
package E5;

public enum j {
  UNDEFINED,
  EXACTLY,
  AT_MOST
}
