// Stand-in for Room's statement pool (SharedSQLiteStatement).
package database;

public class StatementPool {
    public Statement acquire() {
        return new Statement();
    }

    public void release(Statement statement) {
    }

    /** A compiled statement. */
    public static class Statement {
        public void execute() {
        }
    }
}
