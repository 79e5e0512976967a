// Stand-in for a library state processor.
package processing;

import state.StateValue;

public interface Processor {
  void process(int what, StateValue<?> value, int arg);
}
