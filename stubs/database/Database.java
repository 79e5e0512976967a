// Stand-in for Room's SupportSQLiteDatabase transaction steps.
package database;

public class Database {
    public void open() {
    }

    public void begin() {
    }

    public void commit() {
    }

    public void end() {
    }
}
