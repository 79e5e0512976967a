// Stand-in for ExoPlayer's SubtitleExtractor: the extractor for a subtitle format the registry knows.
package app.cached;

import app.pipeline.PipelineStep;

public class CachedStep extends PipelineStep {
    public final Object cached;
    public final Object extra;

    public CachedStep(Object cached, Object extra) {
        this.cached = cached;
        this.extra = extra;
    }
}
