/*
 * Bundles many unrelated deferred jobs into one Runnable: the constructor stores an id and an
 * untyped target, and run() casts the target to the type that id expects before acting on it. A
 * mismatched id and target fail with ClassCastException only when run() executes, not at
 * construction. Most ids forward to a single call; the large cases are id 5, which advances every
 * scheduled spring animation by one frame and reposts itself while any remain, and id 6, which
 * loads an emoji font and reports success or failure to the loader's callback under the loader's
 * lock.
 */
package app.runnables;

import app.animation.AnimationScheduler;
import app.animation.DurationScaleListener;
import app.animation.SpringAnimator;
import app.animation.SpringModel;
import app.camera.BoundCamera;
import app.camera.CameraKey;
import app.camera.CameraRepository;
import app.camera.CameraSessionProvider;
import app.capture.CaptureTimebase;
import app.collection.ObjectMap;
import app.dispatch.SurfaceRequestState;
import app.emoji.FontMetadataLoader;
import app.events.EventKind;
import app.fonts.FontInfo;
import app.frames.FrameCallbackTask;
import app.init.OneShotInitializer;
import app.logging.Log2;
import app.network.NetworkMonitor;
import app.physics.MotionState;
import app.quirks.DeviceQuirks;
import app.recording.RecordingSession;
import app.render.RenderState;
import app.scale.DurationScaleHelper;
import app.sheet.SheetSettler;
import app.support.EmojiMetadata;
import app.support.FrameCallbackScheduler;
import app.support.VideoSetupRetryTask;
import app.tasks.MultiTask;
import app.textfield.ClearIconController;
import app.textfield.DropdownIconController;
import app.transition.SeekController;
import app.transition.SeekEndListener;
import app.transition.TransitionBase;
import app.transition.TransitionEvents;
import app.transition.TransitionGroup;
import app.typeface.TypefaceFactory;
import app.video.VideoOutputController;
import app.video.VideoRecorder;
import app.video.VideoSetupRetry;
import app.views.ContainerReference;
import app.views.ContainerView;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.media.ImageReader;
import android.os.Build;
import android.os.SystemClock;
import android.os.Trace;
import android.view.Choreographer;
import android.view.View;

import androidx.camera.video.internal.compat.quirk.DeactivateEncoderSurfaceBeforeStopEncoderQuirk;
import androidx.lifecycle.I_2;
import androidx.lifecycle.m_2;

import com.facebook.react.fabric.mounting.SurfaceMountingManager;
import com.facebook.react.internal.turbomodule.core.TurboModuleManager;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.ReactChoreographer;
import com.facebook.react.modules.debug.DevMenuModule;
import com.facebook.react.modules.debug.DevSettingsModule;
import com.facebook.react.runtime.ReactInstance;
import com.facebook.react.uimanager.ViewManagerRegistry;
import com.google.android.gms.internal.mlkit_vision_face_bundled.E_2;
import com.google.android.gms.internal.mlkit_vision_face_bundled.F_2;
import com.google.android.gms.internal.mlkit_vision_face_bundled.G5_2;
import com.google.android.gms.internal.mlkit_vision_face_bundled.I5_2;
import com.google.android.gms.internal.mlkit_vision_face_bundled.W4;
import com.google.android.gms.internal.mlkit_vision_face_bundled.m4_2;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.installations.FirebaseInstallations;
import com.renravo.CallFirebaseMessagingService;
import com.mrousavy.camera.frameprocessors.VisionCameraScheduler;
import com.oblador.keychain.resultHandler.ResultHandlerInteractiveBiometric;

import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import okhttp3.Call;

public final class DispatchTask implements Runnable {
    public final int taskId;
    /**
     * Its runtime type must match what run() casts it to for taskId; nothing checks this when the
     * task is built.
     */
    public final Object target;

    public DispatchTask(int taskId, Object obj) {
        this.taskId = taskId;
        this.target = obj;
    }

    /**
     * Fetches the font, builds a Typeface, memory-maps the font file and parses metadata from that
     * buffer; success goes to callback.b, and a Throwable from any step goes to callback.a.
     * cleanUp runs after the callback on both paths, but not on the early return when no callback
     * is set.
     */
    private final void loadEmojiFonts() {
        FontMetadataLoader loader = (FontMetadataLoader) this.target;
        synchronized (loader.lock) {
            // With no callback registered there is nobody to report to, so the fetch is never
            // attempted.
            if (loader.callback == null) {
                return;
            }
        }
        try {
            FontInfo font = loader.fetchFont();
            int resultCode = font.resultCode;
            if (resultCode == 2) {
                Object lock = loader.lock;
                synchronized (lock) {
                }
            }
            // Any non-zero result code, 2 included, ends up as this RuntimeException, which the
            // outer catch hands to callback.a.
            if (resultCode != 0) {
                throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
            }
            EmojiMetadata metadata;
            try {
                // Three nested trace sections are each closed in their own finally, so the section
                // stack stays balanced even when typeface creation or metadata parsing throws.
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                Context context = loader.context;
                FontInfo[] fonts = new FontInfo[]{font};
                Trace.beginSection(W4.d("TypefaceCompat.createFromFontInfo"));
                Typeface typeface;
                try {
                    typeface = TypefaceFactory.instance.createFromFontInfo(context, fonts, 0);
                } finally {
                    Trace.endSection();
                }
                MappedByteBuffer buffer = E_2.d(loader.context, font.uri);
                // A missing buffer or typeface is turned into an exception so it takes the same
                // failure path as a bad result code.
                if (buffer == null || typeface == null) {
                    throw new RuntimeException("Unable to open file.");
                }
                try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create");
                    metadata = new EmojiMetadata(typeface, I5_2.a(buffer));
                } finally {
                    Trace.endSection();
                }
            } finally {
                Trace.endSection();
            }
            synchronized (loader.lock) {
                // The callback is re-read under the lock after the slow work, so a callback
                // cleared meanwhile makes the result be dropped silently.
                G5_2 callback = loader.callback;
                if (callback != null) {
                    callback.b(metadata);
                }
            }
            loader.cleanUp();
        } catch (Throwable th) {
            synchronized (loader.lock) {
                G5_2 callback = loader.callback;
                if (callback != null) {
                    callback.a(th);
                }
            }
            loader.cleanUp();
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.taskId) {
            case 0:
                ((CallFirebaseMessagingService) this.target).emitCallRedrain();
                return;
            case 1:
                ResultHandlerInteractiveBiometric.a((ResultHandlerInteractiveBiometric) this.target);
                return;
            case 2:
                OneShotInitializer initializer = (OneShotInitializer) this.target;
                // The flag check and initialize() both happen under the initializer's own monitor,
                // so two concurrent runs are serialized and cannot both pass the check at once.
                synchronized (initializer) {
                    if (!initializer.initialized) {
                        initializer.initialize();
                    }
                }
                return;
            case 3:
                ReactInstance reactInstance = (ReactInstance) this.target;
                F_2.b("initializeEagerTurboModules");
                TurboModuleManager turboModuleManager = reactInstance.b;
                // getModule is called for every name the manager lists as eager-init, bracketed by
                // F_2.b and the Trace.endSection below.
                for (String str : turboModuleManager.getEagerInitModuleNames()) {
                    turboModuleManager.getModule(str);
                }
                Trace.endSection();
                return;
            case 4:
                ContainerView container = (ContainerView) ((ContainerReference) this.target).containerRef.get();
                // A null from the reference makes this a no-op; otherwise the container loses its
                // children and its id is reset.
                if (container != null) {
                    container.removeAllViews();
                    container.setId(View.NO_ID);
                    return;
                }
                return;
            case 5:
                // The scheduler is reached through the target's frameHandler.owner, not the target
                // itself, and this case runs one animation frame for every scheduled animator.
                AnimationScheduler scheduler = (AnimationScheduler) ((AnimationScheduler) this.target).frameHandler.owner;
                // frameTime is the time every animator advances to in this pass, while currentTime
                // is only compared against delayed start times.
                long frameTime = SystemClock.uptimeMillis();
                ArrayList animations = scheduler.animations;
                long currentTime = SystemClock.uptimeMillis();
                // Iterates by index because finished animators are nulled in place rather than
                // removed, keeping indices stable during the pass; the list is compacted after the
                // loop when listDirty is set.
                for (int i = 0; i < animations.size(); i++) {
                    SpringAnimator animator = (SpringAnimator) animations.get(i);
                    if (animator != null) {
                        ObjectMap delayedStartTimes = scheduler.delayedStartTimes;
                        Long startTime = (Long) delayedStartTimes.get(animator);
                        // A null start time means no delay; a delayed animator runs only once its
                        // start time is strictly past, and its entry is then removed so later
                        // frames skip the check.
                        if (startTime == null || startTime < currentTime) {
                            if (startTime != null) {
                                delayedStartTimes.remove(animator);
                            }
                            long lastFrameTime = animator.lastFrameTime;
                            if (lastFrameTime == 0L) {
                                // First frame only records the start time and applies the current value.
                                animator.lastFrameTime = frameTime;
                                animator.setPropertyValue(animator.value);
                                continue;
                            }
                            animator.lastFrameTime = frameTime;
                            float durationScale = SpringAnimator.getScheduler().durationScale;
                            // deltaT is elapsed time divided by the duration scale: with 16 ms
                            // elapsed and scale 0.5 the spring advances 32 ms. A scale of 0 uses
                            // Integer.MAX_VALUE as the step, so the spring is advanced by one very
                            // large step.
                            long deltaT = durationScale == 0.0f ? Integer.MAX_VALUE : (long) ((frameTime - lastFrameTime) / durationScale);
                            boolean finished;
                            // An end request skips the physics: any pending final position is
                            // applied first, then the value snaps to the target with zero velocity
                            // and the animator finishes this frame.
                            if (animator.endRequested) {
                                float pendingPosition = animator.pendingFinalPosition;
                                // Float.MAX_VALUE marks that no final position is pending, and the
                                // marker is restored once the pending value is used.
                                if (pendingPosition != Float.MAX_VALUE) {
                                    animator.spring.finalPosition = pendingPosition;
                                    animator.pendingFinalPosition = Float.MAX_VALUE;
                                }
                                animator.value = (float) animator.spring.finalPosition;
                                animator.velocity = 0.0f;
                                animator.endRequested = false;
                                finished = true;
                            } else {
                                // A final position changed mid-flight is applied halfway through
                                // the frame: the first half-step runs toward the old target, the
                                // second toward the new one. With deltaT 33 each half is 16 ms by
                                // integer division, so 1 ms is dropped.
                                if (animator.pendingFinalPosition != Float.MAX_VALUE) {
                                    SpringModel spring = animator.spring;
                                    long halfDeltaT = deltaT / 2L;
                                    MotionState halfState = spring.updateValues(animator.value, animator.velocity, halfDeltaT);
                                    SpringModel updatedSpring = animator.spring;
                                    updatedSpring.finalPosition = animator.pendingFinalPosition;
                                    animator.pendingFinalPosition = Float.MAX_VALUE;
                                    MotionState state = updatedSpring.updateValues(halfState.value, halfState.velocity, halfDeltaT);
                                    animator.value = state.value;
                                    animator.velocity = state.velocity;
                                } else {
                                    MotionState state = animator.spring.updateValues(animator.value, animator.velocity, deltaT);
                                    animator.value = state.value;
                                    animator.velocity = state.velocity;
                                }
                                // Raising to minValue first and lowering to maxValue second means
                                // maxValue wins if minValue is larger.
                                float raised = Math.max(animator.value, animator.minValue);
                                animator.value = raised;
                                float clamped = Math.min(raised, animator.maxValue);
                                animator.value = clamped;
                                float velocity = animator.velocity;
                                SpringModel springModel = animator.spring;
                                // The spring counts as settled only when both the speed and the
                                // distance to the target are below the spring's thresholds; the
                                // value is then snapped exactly to the target.
                                if (Math.abs(velocity) < springModel.velocityThreshold && Math.abs(clamped - ((float) springModel.finalPosition)) < springModel.valueThreshold) {
                                    animator.value = (float) animator.spring.finalPosition;
                                    animator.velocity = 0.0f;
                                    finished = true;
                                } else {
                                    finished = false;
                                }
                            }
                            // The bounds are applied again, minimum last this time, so the
                            // end-requested or snapped value also stays in range before it is
                            // written to the property.
                            float bounded = Math.min(animator.value, animator.maxValue);
                            animator.value = bounded;
                            float value = Math.max(bounded, animator.minValue);
                            animator.value = value;
                            animator.setPropertyValue(value);
                            // On finish the animator stops running, loses its delayed start, and
                            // its slot in the scheduler list is nulled with listDirty set;
                            // lastFrameTime returns to 0 so a restart treats its next frame as a
                            // first frame.
                            if (finished) {
                                ArrayList endListeners = animator.endListeners;
                                animator.running = false;
                                AnimationScheduler animatorScheduler = SpringAnimator.getScheduler();
                                animatorScheduler.delayedStartTimes.remove(animator);
                                ArrayList scheduled = animatorScheduler.animations;
                                int index = scheduled.indexOf(animator);
                                if (index >= 0) {
                                    scheduled.set(index, null);
                                    animatorScheduler.listDirty = true;
                                }
                                animator.lastFrameTime = 0L;
                                animator.startValueIsSet = false;
                                // Each non-null end listener is cast to SeekEndListener and closes
                                // out its seek controller's transition group.
                                for (int j = 0; j < endListeners.size(); j++) {
                                    if (endListeners.get(j) != null) {
                                        SeekEndListener listener = (SeekEndListener) endListeners.get(j);
                                        float progress = animator.value;
                                        SeekController controller = listener.controller;
                                        EventKind endEvent = TransitionEvents.END;
                                        TransitionGroup group = controller.transitionSet;
                                        // A final value below 1.0 means the seek stopped short:
                                        // the group is seeked through to totalDuration, the play
                                        // time updated, resetCallback run and pending children
                                        // cleared, then the first child's former seekParent gets
                                        // END with true. At 1.0 or more only the group itself gets
                                        // END, with false.
                                        if (progress < 1.0f) {
                                            long totalDuration = group.totalDuration;
                                            TransitionBase child = group.getChild(0);
                                            TransitionBase parent = child.seekParent;
                                            // seekParent is detached before the two seekTo calls
                                            // and notified only after them.
                                            child.seekParent = null;
                                            group.seekTo(-1L, controller.currentPlayTime);
                                            group.seekTo(totalDuration, -1L);
                                            controller.currentPlayTime = totalDuration;
                                            Runnable runnable = controller.resetCallback;
                                            if (runnable != null) {
                                                runnable.run();
                                            }
                                            group.pendingChildren.clear();
                                            if (parent != null) {
                                                parent.notifyListeners(parent, endEvent, true);
                                            }
                                        } else {
                                            group.notifyListeners(group, endEvent, false);
                                        }
                                    }
                                }
                                // Null listener slots are removed in a reverse pass after
                                // notification, so each removal cannot shift an index still to be
                                // visited.
                                for (int size = endListeners.size() - 1; size >= 0; size--) {
                                    if (endListeners.get(size) == null) {
                                        endListeners.remove(size);
                                    }
                                }
                            }
                        }
                    }
                }
                // Compaction runs only when some animator finished this frame, walking backward so
                // removals keep the remaining indices valid.
                if (scheduler.listDirty) {
                    for (int size2 = animations.size() - 1; size2 >= 0; size2--) {
                        if (animations.get(size2) == null) {
                            animations.remove(size2);
                        }
                    }
                    // On API 33 and later the duration-scale listener is unregistered and dropped
                    // once the list is empty; on older releases this step is skipped.
                    if (animations.size() == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        DurationScaleHelper scaleHelper = scheduler.scaleHelper;
                        ValueAnimator.unregisterDurationScaleChangeListener((DurationScaleListener) scaleHelper.listener);
                        scaleHelper.listener = null;
                    }
                    scheduler.listDirty = false;
                }
                // While any animator remains, a new frame callback wrapping the scheduler's
                // frameTask is posted for the next frame; with none left the loop stops posting
                // itself.
                if (animations.size() > 0) {
                    FrameCallbackScheduler frameScheduler = scheduler.frameScheduler;
                    DispatchTask frameTask = scheduler.frameTask;
                    ((Choreographer) frameScheduler.choreographer).postFrameCallback(new FrameCallbackTask(1, frameTask));
                    return;
                }
                return;
            case 6:
                loadEmojiFonts();
                return;
            case 7:
                SheetSettler settler = (SheetSettler) this.target;
                settler.posted = false;
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) settler.behavior;
                androidx.customview.widget.f_2 dragHelper = sideSheetBehavior.i;
                // When the drag helper exists and g() returns true, settleTo runs again with the
                // same target; otherwise f receives the target only if h equals 2, and other
                // values of h leave the sheet alone.
                if (dragHelper == null || !dragHelper.g()) {
                    if (sideSheetBehavior.h == 2) {
                        sideSheetBehavior.f(settler.targetState);
                    }
                } else {
                    settler.settleTo(settler.targetState);
                }
                return;
            case 8:
                ((ImageReader) this.target).close();
                return;
            case 9:
                I_2 processOwner = (I_2) this.target;
                androidx.lifecycle.v_2 registry = processOwner.n0;
                // ON_PAUSE is dispatched only when X is 0, and ON_STOP only when q is also 0 and Y
                // has been set, so no stop is sent unless Y records a pause.
                if (processOwner.X == 0) {
                    processOwner.Y = true;
                    registry.e(m_2.ON_PAUSE);
                }
                if (processOwner.q == 0 && processOwner.Y) {
                    registry.e(m_2.ON_STOP);
                    processOwner.Z = true;
                    return;
                }
                return;
            case 10:
                CameraSessionProvider provider = (CameraSessionProvider) this.target;
                // Unbinding happens twice: once through unbindCameras inside the trace section
                // after resetting the camera mode to 0, then again camera by camera under the
                // repository lock.
                Trace.beginSection(W4.d("CX:unbindAll"));
                try {
                    m4_2.a();
                    CameraSessionProvider.setCameraMode(provider, 0);
                    provider.repository.unbindCameras(provider.cameraKeys);
                } finally {
                    Trace.endSection();
                }
                CameraRepository repository = provider.repository;
                Set keys = provider.cameraKeys;
                synchronized (repository.lock) {
                    // A null key set means every key in the repository; keys not in camerasByKey
                    // are skipped rather than failing.
                    Iterator it = (keys == null ? repository.camerasByKey.keySet() : keys).iterator();
                    while (it.hasNext()) {
                        CameraKey key = (CameraKey) it.next();
                        if (repository.camerasByKey.containsKey(key)) {
                            repository.unbind((BoundCamera) repository.camerasByKey.get(key));
                        }
                    }
                }
                return;
            case 11:
                RecordingSession session = (RecordingSession) this.target;
                Log2.log("Recorder", "The source didn't become non-streaming before timeout. Waited 1000ms");
                // The surface is deactivated only on devices where DeviceQuirks reports this
                // quirk; elsewhere the timeout is just logged.
                if (DeviceQuirks.instance.get(DeactivateEncoderSurfaceBeforeStopEncoderQuirk.class) != null) {
                    VideoRecorder.deactivateSurface(session);
                    return;
                }
                return;
            case 12:
                VideoSetupRetry retry = (VideoSetupRetry) ((VideoSetupRetryTask) this.target).retry;
                // A cancelled retry does nothing; otherwise the video source is prepared again and
                // its completion is handled by MultiTask id 18 on the recorder's executor with the
                // same surface request and timebase.
                if (!retry.cancelled) {
                    Log2.log("Recorder", "Retry setupVideo #" + retry.retryCount);
                    SurfaceRequestState surfaceRequest = retry.surfaceRequest;
                    CaptureTimebase timebase = retry.timebase;
                    VideoRecorder recorder = retry.recorder;
                    recorder.prepareVideoSource().addListener(new MultiTask(18, retry, surfaceRequest, timebase), recorder.executor);
                    return;
                }
                return;
            case 13:
                ((VideoOutputController) this.target).release();
                return;
            case 14:
                ((androidx.concurrent.futures.k) ((RenderState) this.target).completer).b(null);
                return;
            case 15:
                ((Call) this.target).cancel();
                return;
            case 16:
                ((ClearIconController) this.target).animateIcon(true);
                return;
            case 17:
                DropdownIconController dropdown = (DropdownIconController) this.target;
                // The popup state is read once and used both for the update and the stored flag,
                // so the two always agree.
                boolean popupShowing = dropdown.autoCompleteView.isPopupShowing();
                dropdown.updatePopupState(popupShowing);
                dropdown.popupShowing = popupShowing;
                return;
            case 18:
                ((TextInputLayout) this.target).p0.requestLayout();
                return;
            case 19:
                NetworkMonitor monitor = (NetworkMonitor) this.target;
                try {
                    // If getNetworkCapabilities throws SecurityException, the assignment and
                    // notifyChanged are both skipped, so the previous capabilities stay and
                    // listeners hear nothing.
                    monitor.capabilities = monitor.connectivityManager.getNetworkCapabilities(monitor.network);
                    monitor.notifyChanged();
                    return;
                } catch (SecurityException ignored) {
                    return;
                }
            case 20:
                // Ids 20 to 28 forward the target to a static method of the named library class;
                // the default branch covers 29 and every other unmatched id.
                SurfaceMountingManager.a((SurfaceMountingManager) this.target);
                return;
            case 21:
                DeviceEventManagerModule.a((DefaultHardwareBackBtnHandler) this.target);
                return;
            case 22:
                ReactChoreographer.b((ReactChoreographer) this.target);
                return;
            case 23:
                DevMenuModule.a((DevMenuModule) this.target);
                return;
            case 24:
                DevSettingsModule.a((DevSettingsModule) this.target);
                return;
            case 25:
                ViewManagerRegistry.a((com.facebook.react.uimanager.a_2) this.target);
                return;
            case 26:
                ViewManagerRegistry.f((com.facebook.react.uimanager.a_2) this.target);
                return;
            case 27:
                ViewManagerRegistry.c((com.facebook.react.uimanager.b_2) this.target);
                return;
            case 28:
                FirebaseInstallations.d((FirebaseInstallations) this.target);
                return;
            default:
                VisionCameraScheduler.a((VisionCameraScheduler) this.target);
                return;
        }
    }
}
