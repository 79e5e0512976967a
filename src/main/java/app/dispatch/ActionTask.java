/*
 * Runs one camera session action on a payload chosen by kind. Kind 0 aborts and re-queues any
 * pending picture request and rebuilds the photo pipeline. Kind 1 rebuilds the preview session
 * config, kind 2 passes the session task to a group of callbacks, and kind 3 resets the recording
 * pipeline. Any other kind rebuilds the metering-repeating config and may re-attach it on the
 * camera executor. The payload must have the type its kind expects, or the cast throws
 * ClassCastException, and only the group case uses the task argument.
 */
package app.dispatch;

import cameracore.StreamSharingMode;

import com.google.android.gms.internal.mlkit_vision_face_bundled.P5_2;
import com.google.android.gms.internal.mlkit_vision_face_bundled.m4_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

// Session callback that performs one of several use-case actions, selected by kind.
public final class ActionTask implements cameracore.SessionCallback {
    /**
     * Selects the branch in runAction; every value outside 0 to 3 falls to the default branch.
     */
    public final int kind;
    public final Object payload;

    public ActionTask(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void runAction(cameracore.CaptureSessionConfig task) {
        switch (kind) {
            case 0: {
                PhotoCapture that = (PhotoCapture) payload;

                // With no camera bound there is nothing to rebuild, so the queue is left untouched
                // and stays unpaused.
                if (that.getCamera() == null) return;

                capturepipeline.PictureRequestQueue useCase = that.requestQueue;
                m4_2.a();
                // The queue stays paused through the abort, teardown and rebuild below, and is
                // unpaused only after notifyReset.
                useCase.paused = true;

                capturepipeline.PendingPictureRequest request = useCase.currentRequest;
                if (request != null) {
                    m4_2.a();
                    // A request whose completion future is already done is left alone. An
                    // in-flight one is marked aborted, its capture future is cancelled, its
                    // callback is failed and its completer is completed with null, and then it is
                    // handed back to retry control.
                    if (!request.captureCompletion.future.isDone()) {
                        PictureCaptureException exception = new PictureCaptureException("The request is aborted silently and retried.", null);
                        m4_2.a();
                        request.aborted = true;
                        futures.ChainedFuture future = request.captureFuture;
                        // getClass() throws NullPointerException when the future is null, so a
                        // missing capture future fails here instead of at cancel.
                        future.getClass();
                        future.cancel(true);
                        request.callback.onFailure(exception);
                        request.completer.complete(null);
                        request.retryControl.retry(request.pictureRequest);
                    }
                }

                that.clearPipeline(true);

                String cameraId = that.getCameraId();
                cameracore.PhotoCaptureConfig captureConfig = (cameracore.PhotoCaptureConfig) that.currentConfig;
                cameracore.StreamSpecification streamSpec = that.attachedStreamSpec;
                // Same null check idiom: a missing stream spec fails here, before createPipeline
                // receives it.
                streamSpec.getClass();

                that.sessionConfigBuilder = that.createPipeline(cameraId, captureConfig, streamSpec);
                Object sessionConfig = that.sessionConfigBuilder.build();

                ArrayList list = new ArrayList<>(1);
                // A null session config from build() fails here rather than being placed in the
                // list passed to updateSessionConfig.
                Objects.requireNonNull(sessionConfig);
                list.add(sessionConfig);

                that.updateSessionConfig(Collections.unmodifiableList(list));

                that.notifyReset();

                useCase = that.requestQueue;
                m4_2.a();
                useCase.paused = false;
                // The queue resumes only after the new session config and the reset are in place,
                // and is then asked to issue its next request.
                useCase.issueNextRequest();
            }
            break;
            case 1: {
                PreviewUseCase that = (PreviewUseCase) payload;

                if (that.getCamera() == null) return;

                cameracore.PreviewOptions previewOptions = (cameracore.PreviewOptions) that.currentConfig;
                cameracore.StreamSpecification streamSpec = that.attachedStreamSpec;

                that.rebuildSessionConfig(previewOptions, streamSpec);
                that.notifyReset();
            }
            break;
            case 2: {
                cameracore.SessionConfigAssembler group = (cameracore.SessionConfigAssembler) payload;

                // Each grouped callback receives the same task, in the iteration order of the
                // callbacks collection.
                for (Object callback : group.callbacks) {
                    ((cameracore.SessionCallback) callback).runAction(task);
                }
            }
            break;
            case 3: {
                recording.RecordingUseCase that = (recording.RecordingUseCase) payload;

                that.resetPipeline();
            }
            break;
            default: {
                cameraimpl.MeteringRepeatingSession that = (cameraimpl.MeteringRepeatingSession) payload;

                // The session config is rebuilt before the listener check, so it is refreshed even
                // when no listener is set.
                that.sessionConfig = that.createSessionConfig();

                cameraimpl.CameraTask useCase = (cameraimpl.CameraTask) that.listener;
                if (useCase == null) return;

                cameraimpl.CameraController camera = useCase.camera;

                boolean attached = false;

                try {
                    // Blocks this thread until the attached check completes; an interruption or
                    // failure there is rethrown unchecked and ends the action.
                    attached = (Boolean) P5_2.a(new cameraimpl.CameraTask(camera, 3)).X.get();
                } catch (InterruptedException | ExecutionException e) {
                    throw new RuntimeException("Unable to check if MeteringRepeating is attached.", e);
                }

                if (attached) {
                    cameracore.CaptureSessionConfig sessionConfig = (cameracore.CaptureSessionConfig) camera.meteringRepeating.sessionConfig;
                    cameraimpl.MeteringRepeatingConfig captureConfig = (cameraimpl.MeteringRepeatingConfig) camera.meteringRepeating.captureConfig;

                    String cameraId = cameraimpl.CameraController.getUseCaseId(camera.meteringRepeating);

                    List<StreamSharingMode> sharingModes = Collections.singletonList(StreamSharingMode.METERING_REPEATING);

                    // Re-attaches metering repeating asynchronously on the camera executor, with
                    // its current session and capture configs and METERING_REPEATING as the only
                    // sharing mode.
                    camera.executor.execute(new cameraimpl.UseCaseAttachTask(camera, cameraId, sessionConfig, captureConfig, null, sharingModes, 0));
                }
            }
            break;
        }
    }
}
