// Stand-in for a library event emitter.
package events;

public interface Emitter {
  void emit(Event event, int value);
}
