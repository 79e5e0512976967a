// Stand-in for a library change.
package updates;

public class Change {}
