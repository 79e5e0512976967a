// Stand-in for a library state value wrapper.
package state;

public class StateValue<T> {}
