// Stand-in for a library update.
package updates;

public class Update {}
