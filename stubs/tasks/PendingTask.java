// Stand-in for a library pending task.
package tasks;

public class PendingTask {}
