// Stand-in for a CameraX pipeline step provider.
package app.pipeline;

public interface Provider {
    PipelineStep[] createSteps();
}
