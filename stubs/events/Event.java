// Stand-in for a library event.
package events;

public class Event {}
