// Stand-in for the date picker's selected-date holder.
package picker;

public class CalendarHolder {
  public Object value;
}
