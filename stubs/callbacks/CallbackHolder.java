// Stand-in for a library task holder.
package callbacks;

public class CallbackHolder {
    public void execute() {
    }
}
