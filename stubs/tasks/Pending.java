// Stand-in for a library pending operation.
package tasks;

public class Pending {
    public void complete() {
    }
}
