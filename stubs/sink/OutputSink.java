// Stand-in for media3's DataSink.
package sink;

public class OutputSink {
}
