// Stand-in for a CameraX pipeline step.
package app.pipeline;

public class PipelineStep {
}
