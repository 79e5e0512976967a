// Stand-in for Notifee's work-data lookup, run on the database executor.
package tasks;

import java.util.concurrent.Callable;
import repository.WorkDataRepository;

public class LookupTask implements Callable<Object> {
    public final int kind;
    public final WorkDataRepository repository;
    public final String id;

    public LookupTask(int kind, WorkDataRepository repository, String id) {
        this.kind = kind;
        this.repository = repository;
        this.id = id;
    }

    @Override
    public Object call() {
        return repository.getWorkDataById(id);
    }
}
