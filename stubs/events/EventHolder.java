// Stand-in for a library event task.
package events;

public class EventHolder {
    public void execute() {
    }
}
