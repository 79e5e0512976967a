// Stand-in for Google Play services' Task (tasks.CompletedTask is this class, once complete).
package tasks;

public class PendingTask {}
