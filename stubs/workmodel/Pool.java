// Stand-in for a Room DAO's statement pool.
package workmodel;

public class Pool extends database.StatementPool {
}
