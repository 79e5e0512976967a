// Stand-in for a Room DAO: its database and statement pool.
package entries;

public class Entry {
    public Object database;
    public Object pool;
}
