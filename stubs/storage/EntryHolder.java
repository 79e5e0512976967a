// Stand-in for a Room transaction task holder.
package storage;

public class EntryHolder {
    public Object value;
}
