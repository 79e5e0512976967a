// Stand-in for a library channel; close is its posted lambda.
package support;

public class ChannelCloser {
    public static void close(ChannelCloser closer) {
    }
}
