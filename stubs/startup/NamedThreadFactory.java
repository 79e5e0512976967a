// Stand-in for androidx's named thread factory: threads under the given name.
package startup;

import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {
  public final String name;
  public final int priority;

  public NamedThreadFactory(String name, int priority) {
    this.name = name;
    this.priority = priority;
  }

  @Override
  public Thread newThread(Runnable runnable) {
    return new Thread(runnable, name);
  }
}
