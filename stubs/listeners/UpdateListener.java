// Stand-in for a library update listener.
package listeners;

public interface UpdateListener {}
