// Stand-in for media3's DataSink.Factory.
package sink;

public interface SinkFactory {
    OutputSink getSink();
}
