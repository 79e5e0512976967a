// Stand-in for the face detector's result promise.
package promises;

public class ResultPromise {
}
