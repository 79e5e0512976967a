// Stand-in for androidx.work's Data (the work's input data); androidx.work.Data is this class.
package app.results;

public class TaskCallbackHolder {
}
