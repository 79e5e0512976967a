// Stand-in for a fixed media3 DataSink.
package sink;

public class DefaultSink extends OutputSink {
}
