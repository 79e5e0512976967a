/*
 * Bundles many small, unrelated callbacks into one object. In each interface method, the kind
 * value picks which pair of captured objects (first, second) is cast and what action runs. Only
 * apply, forwardResult, r and execute switch on kind. The other methods always read first and
 * second the same way. Each branch casts without checking, so the instance must be built with the
 * kind and object types that branch expects, or a ClassCastException appears only when the
 * callback fires. The fields are final, so an instance always runs the same branch.
 */
package app.tasks;

import app.notify.NotificationBuilder;
import app.notify.NotificationPoster;

import app.dispatch.CameraCallback;
import app.dispatch.CameraInitializer;
import app.dispatch.CameraSession;
import app.dispatch.CaptureSessionConfig;
import app.dispatch.FrameResource;
import app.dispatch.FrameSpec;
import app.dispatch.ImageCaptureSession;
import app.dispatch.InitializeRunnable;
import app.dispatch.MeteringRequest;
import app.dispatch.SurfaceRequestState;
import app.dispatch.UseCaseSpec;

import app.runners.InitTask;

import app.util.Pair2;

import app.camera.CaptureRequestSink;
import app.camera.CaptureResult2;
import app.camera.DeferrableSurface;
import app.camera.ImageConfig;
import app.camera.ResultListener;
import app.camera.SurfaceClosedException;

import app.provider.PassthroughState;
import app.provider.ProviderChain;
import app.provider.StateListener;
import app.provider.StateObserver;
import app.provider.StateValue;

import app.supply.ResultSupplier;

import app.eventstore.EventLog;
import app.eventstore.EventMetadata;
import app.eventstore.EventRecord;
import app.eventstore.EventStore;
import app.eventstore.QueryConfig;
import app.eventstore.Worker2;

import app.gl.GlRenderer;
import app.gl.RenderParams;
import app.gl.RenderState;
import app.gl.SurfaceCallback;

import app.pipeline.PipelineStep;
import app.pipeline.Provider;

import app.effects.GlRendererHolder;

import app.glutil.AtomicHelper;
import app.glutil.FrameFormat;

import app.capture.CameraConfig;
import app.capture.CameraTarget;

import app.results.TaskCallbackHolder;
import app.results.TaskResultFactory;

import app.runnable.RunnableTask;

import app.listeners.EventListener2;

import app.react.HostCallback;

import app.priority.Priority;

import app.request.EventRequest;
import app.request.EventResult;

import app.futures.TaskCallable;
import app.futures.TaskFailure;
import app.futures.TaskFutures;
import app.futures.TimeoutTask;

import app.logging.Log2;

import app.payload.PayloadType;

import app.scheduling.EventTaskHolder;
import app.scheduling.SupplierTask;

import app.guard.ErrorHandler;

import app.output.SurfaceOutput;
import app.output.SurfaceResultHolder;

import app.callbacks.CallbackRunnable;

import app.concurrent.EmptyResult;
import app.concurrent.Listener;
import app.concurrent.Scheduler;
import app.concurrent.TaskExecutor;
import app.concurrent.TaskResult;

import app.executors.BundleCallback;
import app.executors.MainExecutor;

import app.bus.EventBus;
import app.bus.NotificationRecord;

import app.preview.CaptureResultCallback;
import app.preview.CaptureSessionFactory;
import app.preview.PreviewSurfaceProvider;

import app.ids.CameraId;

import app.context.AppContext;

import app.transform.Transformer;

import app.cached.CachedStep;

import app.values.ValueMapBuilder;

import app.camera2.CameraSessionHolder;
import app.camera2.CaptureSession;
import app.camera2.FocusController;
import app.camera2.Releasable;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Surface;

import androidx.concurrent.futures.l_2;

import app.notifee.core.BlockStateBroadcastReceiver;
import app.notifee.core.ForegroundService;
import app.notifee.core.Logger;
import app.notifee.core.event.NotificationEvent;
import app.notifee.core.interfaces.MethodCallResult;
import app.notifee.core.model.NotificationAndroidModel;
import app.notifee.core.model.NotificationModel;

import com.facebook.react.devsupport.inspector.TracingState;
import com.facebook.react.devsupport.inspector.TracingStateListener;
import com.facebook.react.runtime.ReactHostImpl;
import com.facebook.react.runtime.ReactHostInspectorTarget;
import com.google.android.gms.internal.mlkit_vision_face_bundled.P5_2;
import com.google.android.gms.internal.mlkit_vision_face_bundled.n4_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class CallbackHandler implements l_2, ResultListener, Provider, Transformer,
                                              ErrorHandler, Worker2, CameraCallback,
                                              TaskCallable, EventListener2,
                                              TracingStateListener, MethodCallResult,
                                              Listener, ResultSupplier {
    /* Selects which of the callbacks below this instance carries out. */
    public final int kind;
    /**
     * These are the captured inputs, and their types depend on kind. For example, kind 13 in apply
     * expects a CameraConfig and an ArrayList of ImageConfig.
     */
    public final Object first;
    public final Object second;

    /**
     * This is the general constructor. The typed constructors below fix kind to 11, 12 or 22 for
     * the matching branches of r.
     */
    public CallbackHandler(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * Passes the flag and both captured objects to a static ReactHostImpl helper. first must be a
     * ReactHostImpl and second a HostCallback.
     */
    public void applyEnabled(boolean enabled) {
        ReactHostImpl.k((ReactHostImpl) this.first, (HostCallback) this.second, enabled);
    }

    @Override
    public TaskResult apply(Object obj) {
        // Kinds 13, 20, 21, 25 and 27 have their own branches. Every other kind falls to the
        // default branch, which checks the surfaces of a capture session.
        switch (this.kind) {
            case 13: {
                CameraConfig cameraConfig = (CameraConfig) this.first;
                ArrayList arrayList = (ArrayList) this.second;
                CameraSession cameraSession = cameraConfig.session;
                // Quality and rotation are read only from the first ImageConfig in the list,
                // defaulting to 100 and 0 when unset. An empty list throws
                // IndexOutOfBoundsException here.
                Integer quality = (Integer) ((ImageConfig) arrayList.get(0)).options.retrieveOption(ImageConfig.QUALITY_OPTION, 100);
                Objects.requireNonNull(quality);
                int qualityValue = quality;
                Integer rotation = (Integer) ((ImageConfig) arrayList.get(0)).options.retrieveOption(ImageConfig.ROTATION_OPTION, 0);
                Objects.requireNonNull(rotation);
                int rotationValue = rotation;
                SurfaceOutput output = ((CameraTarget) cameraSession.target).output;
                TaskResult result;
                // When the session's target has no output, a failed TaskResult is returned instead
                // of throwing, so the error reaches the caller's result chain.
                if (output != null) {
                    GlRenderer glRenderer = (GlRenderer) output.first;
                    result = TaskFutures.wrap(P5_2.a(new RenderParams(glRenderer, qualityValue, rotationValue)));
                } else {
                    result = new TaskFailure(1, new Exception("Failed to take picture: pipeline is not ready."));
                }
                return result;
            }
            case 20: {
                TaskCallbackHolder callbackHolder = (TaskCallbackHolder) this.first;
                androidx.concurrent.futures.k completer = (androidx.concurrent.futures.k) this.second;
                NotificationRecord record = (NotificationRecord) obj;
                Scheduler scheduler = MainExecutor.scheduler;
                // The record, holder and completer are wrapped in a RunnableTask of kind 3 and
                // submitted to the main scheduler. The returned TaskResult is whatever submit
                // gives back.
                RunnableTask task = new RunnableTask(3, record, callbackHolder, completer);
                return ((TaskExecutor) scheduler).submit(task);
            }
            case 21: {
                NotificationModel notificationModel = (NotificationModel) this.first;
                Bundle bundle = (Bundle) this.second;
                NotificationBuilder notificationBuilder = (NotificationBuilder) obj;
                Bundle bundle2 = new Bundle();
                // The model bundle, and the trigger bundle when present, go into the builder's
                // extras under fixed keys. They are merged into any existing extras rather than
                // replacing them, so they travel with the built notification.
                bundle2.putBundle("notifee.notification", notificationModel.toBundle());
                if (bundle != null) {
                    bundle2.putBundle("notifee.trigger", bundle);
                }
                if (notificationBuilder.extras == null) {
                    notificationBuilder.extras = new Bundle(bundle2);
                } else {
                    notificationBuilder.extras.putAll(bundle2);
                }
                Notification notification = notificationBuilder.build();
                // The hash of the model's b() value is the notification id on both paths below
                // (foreground service start and direct post), so the same value always yields the
                // same id.
                int hashCode = notificationModel.b().hashCode();
                NotificationAndroidModel androidModel = notificationModel.a();
                if (androidModel.getLoopSound()) {
                    notification.flags |= Notification.FLAG_INSISTENT;
                }
                if (androidModel.getFlags() != null && androidModel.getFlags().length > 0) {
                    // Each custom flag is ORed in, so flags are only added. For example,
                    // FLAG_INSISTENT set from loopSound above is kept.
                    for (int flag : androidModel.getFlags()) {
                        notification.flags = flag | notification.flags;
                    }
                }
                if (androidModel.getLightUpScreen()) {
                    PowerManager powerManager = (PowerManager) AppContext.context.getSystemService(Context.POWER_SERVICE);
                    // Wake locks are only taken while the screen is not interactive, and each is
                    // released by its 10 s timeout.
                    if (!powerManager.isInteractive()) {
                        powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "Notifee:lock").acquire(10000);
                        powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Notifee:cpuLock").acquire(10000);
                    }
                }
                // In foreground-service mode, the built notification, its id and the model bundle
                // are sent by intent with the START action rather than posted directly.
                if (androidModel.getAsForegroundService()) {
                    Bundle notificationBundle = notificationModel.toBundle();
                    String serviceField = ForegroundService.q;
                    Intent intent = new Intent(AppContext.context, ForegroundService.class);
                    intent.setAction("app.notifee.core.ForegroundService.START");
                    intent.putExtra("hashCode", hashCode);
                    intent.putExtra("notification", notification);
                    intent.putExtra("notificationBundle", notificationBundle);
                    AppContext.context.startForegroundService(intent);
                } else {
                    new NotificationPoster(AppContext.context).post(androidModel.getTag(), hashCode, notification);
                }
                // A kind 3 event carrying the model is posted on both paths, after the
                // notification has been handed off.
                EventBus.post(new NotificationEvent(3, notificationModel));
                return EmptyResult.INSTANCE;
            }
            case 25: {
                // The resource and the surface are closed first, and the result of release()
                // becomes the task result.
                Releasable releasable = (Releasable) this.first;
                DeferrableSurface surface = (FrameResource) this.second;
                releasable.close();
                surface.close();
                return releasable.release();
            }
            case 27: {
                CameraSessionHolder cameraSessionHolder = (CameraSessionHolder) this.first;
                androidx.concurrent.futures.n_2 future = (androidx.concurrent.futures.n_2) this.second;
                // The timeout is 3 seconds, which is 3000 ms, applied to the captured future on
                // the holder's scheduled executor.
                long millis = TimeUnit.SECONDS.toMillis(3L);
                ScheduledExecutorService scheduledExecutorService = cameraSessionHolder.scheduler;
                return P5_2.a(new TimeoutTask(future, scheduledExecutorService, millis, 0));
            }
            default: {
                CaptureSession captureSession = (CaptureSession) this.first;
                ArrayList surfaces = (ArrayList) this.second;
                List results = (List) obj;
                Log2.debug("SyncCaptureSessionBase", "[" + captureSession + "] getSurface done with results: " + results);
                TaskFailure result;
                // Each entry in results matches the surface at the same index in surfaces. An
                // empty list fails with IllegalArgumentException. Otherwise the first null fails
                // with SurfaceClosedException naming that surface; for example, results [s0, null,
                // s2] reports surfaces.get(1).
                if (results.isEmpty()) {
                    result = new TaskFailure(1, new IllegalArgumentException("Unable to open capture session without surfaces"));
                } else if (results.contains(null)) {
                    result = new TaskFailure(1, new SurfaceClosedException("Surface closed", (DeferrableSurface) surfaces.get(results.indexOf(null))));
                } else {
                    result = TaskFutures.immediate(results);
                }
                return result;
            }
        }
    }

    @Override
    public void accept(Object obj) {
        Pair2 pair = (Pair2) this.first;
        StateObserver observer = (StateObserver) this.second;
        ((StateListener) obj).update(pair.first, (StateValue) pair.second, observer);
    }

    @Override
    public void onStateChanged(TracingState tracingState, boolean enabled) {
        ReactHostImpl.u((ReactHostImpl) this.first, (ReactHostInspectorTarget) this.second, tracingState, enabled);
    }

    @Override
    public void forwardResult(CaptureResult2 result) {
        // The incoming result is ignored. Kind 2 forwards the captured session to the listener,
        // and every other kind forwards the captured holder.
        switch (this.kind) {
            case 2: {
                ImageCaptureSession session = (ImageCaptureSession) this.first;
                ResultListener listener = (ResultListener) this.second;
                listener.forwardResult(session);
                return;
            }
            default: {
                SurfaceResultHolder holder = (SurfaceResultHolder) this.first;
                ResultListener listener = (ResultListener) this.second;
                listener.forwardResult(holder);
                return;
            }
        }
    }

    @Override
    public void onUpdate(FrameSpec frameSpec) {
        GlRenderer glRenderer = (GlRenderer) this.first;
        SurfaceRequestState surfaceRequestState = (SurfaceRequestState) this.second;
        FrameFormat format;
        if (surfaceRequestState.config.isYuvSupported() && frameSpec.yuvFormat) {
            format = FrameFormat.YUV;
        } else {
            format = FrameFormat.DEFAULT;
        }
        RenderState state = glRenderer.state;
        AtomicHelper.checkFlag((AtomicBoolean) state.initialized, true);
        AtomicHelper.checkThread((Thread) state.glThread);
        if ((FrameFormat) state.inputFormat != format) {
            state.inputFormat = format;
            state.applyFormat(state.config);
        }
    }

    @Override
    public Object r(androidx.concurrent.futures.k completer) {
        // Each branch starts or registers the asynchronous work that will later complete the given
        // completer, and returns a label string. Kinds 1, 3, 11, 12, 22, 23 and 26 have branches.
        // Any other kind starts focus and metering.
        switch (this.kind) {
            case 1: {
                CameraInitializer cameraInitializer = (CameraInitializer) this.first;
                Context context = (Context) this.second;
                Executor executor = cameraInitializer.executor;
                // The start time is taken before the runnable is queued and is passed into it.
                long elapsedRealtime = SystemClock.elapsedRealtime();
                executor.execute(new InitializeRunnable(cameraInitializer, context, executor, 1, completer, elapsedRealtime));
                return "CameraX initInternal";
            }
            case 3: {
                SurfaceRequestState surfaceRequestState = (SurfaceRequestState) this.first;
                ((AtomicReference) this.second).set(completer);
                return "SurfaceRequest-surface-recreation(" + surfaceRequestState.hashCode() + ")";
            }
            case 11: {
                GlRenderer glRenderer = (GlRenderer) this.first;
                UseCaseSpec useCaseSpec = (UseCaseSpec) this.second;
                // Initialization runs on the GL thread through an InitTask, which receives the
                // completer.
                glRenderer.runOnGlThread(new InitTask(glRenderer, useCaseSpec, completer), new SupplierTask(7));
                return "Init GlRenderer";
            }
            case 12: {
                GlRendererHolder glRendererHolder = (GlRendererHolder) this.first;
                UseCaseSpec useCaseSpec = (UseCaseSpec) this.second;
                glRendererHolder.runOnGlThread(new InitTask(glRendererHolder, useCaseSpec, completer), new SupplierTask(7));
                return "Init GlRenderer";
            }
            case 22: {
                CaptureSessionConfig captureSessionConfig = (CaptureSessionConfig) this.first;
                ArrayList arrayList = (ArrayList) this.second;
                // The callback is added to the list before the requests are posted, so it can be
                // reached through the list while it waits for the capture result.
                CaptureResultCallback callback = new CaptureResultCallback(completer, captureSessionConfig);
                arrayList.add(callback);
                ((CaptureRequestSink) captureSessionConfig).postImageRequests(n4_2.a(), callback);
                return "waitForCaptureResult";
            }
            case 23: {
                PreviewSurfaceProvider surfaceProvider = (PreviewSurfaceProvider) this.first;
                Surface surface = (Surface) this.second;
                Log2.debug("TextureViewImpl", "Surface set on Preview.");
                // The completer is wrapped in a SurfaceCallback, so the outcome of the surface
                // request completes it.
                surfaceProvider.request.provideSurface(surface, n4_2.a(), new SurfaceCallback(4, completer));
                return "provideSurface[request=" + surfaceProvider.request + " surface=" + surface + "]";
            }
            case 26: {
                CameraSessionHolder cameraSessionHolder = (CameraSessionHolder) this.first;
                AtomicReference atomicReference = (AtomicReference) this.second;
                // The holder, the reference and the completer are handed as a kind 12
                // CallbackRunnable to the executor returned by n4_2.d().
                n4_2.d().execute(new CallbackRunnable(12, cameraSessionHolder, atomicReference, completer));
                return "OnScreenFlashStart";
            }
            default: {
                FocusController focusController = (FocusController) this.first;
                MeteringRequest meteringRequest = (MeteringRequest) this.second;
                // Focus and metering start on the controller's own executor as a kind 13
                // CallbackRunnable.
                focusController.executor.execute(new CallbackRunnable(13, focusController, completer, meteringRequest));
                return "startFocusAndMetering";
            }
        }
    }

    @Override
    public Object applyTo(Object obj) {
        EventStore eventStore = (EventStore) this.first;
        EventRequest eventRequest = (EventRequest) this.second;
        SQLiteDatabase database = (SQLiteDatabase) obj;
        QueryConfig queryConfig = eventStore.config;
        ArrayList records = eventStore.loadEvents(database, eventRequest, queryConfig.batchSize);
        for (Priority priority : Priority.values()) {
            if (priority != eventRequest.priority) {
                // For example, with batchSize 100 and 70 records loaded, remaining is 30 for the
                // next priority. Once remaining reaches 0, the loop stops.
                int remaining = queryConfig.batchSize - records.size();
                if (remaining <= 0) {
                    break;
                }
                // Builds a copy of the request that keeps its backend name and extras but uses
                // this priority.
                SurfaceOutput requestBuilder = EventRequest.builder();
                requestBuilder.setName(eventRequest.backendName);
                if (priority == null) {
                    throw new NullPointerException("Null priority");
                }
                requestBuilder.third = priority;
                requestBuilder.second = eventRequest.extras;
                records.addAll(eventStore.loadEvents(database, requestBuilder.build(), remaining));
            }
        }
        HashMap map = new HashMap<>();
        // Builds the selection "event_id IN (a,b,c)" from the loaded ids, with commas between ids
        // but not after the last one.
        StringBuilder selection = new StringBuilder("event_id IN (");
        for (int i = 0; i < records.size(); i++) {
            selection.append(((EventRecord) records.get(i)).id);
            if (i < records.size() - 1) {
                selection.append(',');
            }
        }
        StringBuilder closedSelection = selection.append(')');
        Cursor cursor = database.query("event_metadata", new String[]{"event_id", "name", "value"}, closedSelection.toString(),
                null, null, null, null);
        try {
            // Metadata rows are grouped into one set per event id. The finally block closes the
            // cursor even when reading fails.
            while (cursor.moveToNext()) {
                long eventId = cursor.getLong(0);
                Set metadataSet = (Set) map.get(eventId);
                if (metadataSet == null) {
                    metadataSet = new HashSet<>();
                    map.put(eventId, metadataSet);
                }
                metadataSet.add(new EventMetadata(cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            cursor.close();
        }
        // Records with no metadata rows are left as they are. Each other record is replaced in
        // place by a copy whose event has every metadata entry added, so list order is kept.
        ListIterator listIterator = records.listIterator();
        while (listIterator.hasNext()) {
            EventRecord eventRecord = (EventRecord) listIterator.next();
            long eventId = eventRecord.id;
            if (!map.containsKey(eventId)) {
                continue;
            }
            ValueMapBuilder valueMapBuilder = eventRecord.event.toBuilder();
            for (EventMetadata eventMetadata : (Set<EventMetadata>) map.get(eventId)) {
                valueMapBuilder.addMetadata(eventMetadata.name, eventMetadata.value);
            }
            EventRequest recordRequest = eventRecord.request;
            EventResult eventResult = valueMapBuilder.build();
            listIterator.set(new EventRecord(eventId, recordRequest, eventResult));
        }
        return records;
    }

    @Override
    public PipelineStep[] createSteps() {
        ProviderChain providerChain = (ProviderChain) this.first;
        CameraId cameraId = (CameraId) this.second;
        return new PipelineStep[]{providerChain.registry.has(cameraId) ? new CachedStep(providerChain.registry.lookup(cameraId), null) : new PassthroughState(cameraId)};
    }

    @Override
    public Object execute() {
        // Kind 7 deletes the given event ids in a single statement. Every other kind records a
        // drop count for each key in a map of key to Integer.
        switch (this.kind) {
            case 7: {
                EventTaskHolder eventTaskHolder = (EventTaskHolder) this.first;
                Iterable iterable = (Iterable) this.second;
                EventStore eventStore = (EventStore) eventTaskHolder.store;
                // The statement is skipped when there are no ids, so no DELETE is compiled with an
                // empty IN list.
                if (iterable.iterator().hasNext()) {
                    String sql = "DELETE FROM events WHERE _id in " + EventStore.toInClause(iterable);
                    eventStore.getDatabase().compileStatement(sql).execute();
                }
                return null;
            }
            default: {
                EventTaskHolder eventTaskHolder = (EventTaskHolder) this.first;
                for (Map.Entry entry : (Set<Map.Entry>) ((HashMap) this.second).entrySet()) {
                    EventLog eventLog = eventTaskHolder.log;
                    // Each entry's Integer count is widened to long and passed to recordDrop with
                    // PayloadType.INVALID_PAYLOD and the entry's key.
                    long count = ((Integer) entry.getValue()).intValue();
                    String key = (String) entry.getKey();
                    ((EventStore) eventLog).recordDrop(count, PayloadType.INVALID_PAYLOD, key);
                }
                return null;
            }
        }
    }

    @Override
    public Object get() {
        return ReactHostImpl.r((ReactHostImpl) this.first, (String) this.second);
    }

    @Override
    public void onComplete(Exception failure, Object value) {
        androidx.concurrent.futures.k completer = (androidx.concurrent.futures.k) this.first;
        BundleCallback callback = (BundleCallback) this.second;
        Bundle bundle = (Bundle) value;
        int receiverField = BlockStateBroadcastReceiver.a;
        if (failure != null) {
            Logger.e("BlockState", "Failed getting channel or channel group bundle, received error: ", failure);
            completer.b(TaskResultFactory.defaultResult());
            return;
        }
        callback.onBundle(bundle);
    }

    /**
     * Kind 11 makes r initialize the GL renderer for this spec.
     */
    public CallbackHandler(GlRenderer glRenderer, UseCaseSpec useCaseSpec) {
        this.kind = 11;
        this.first = glRenderer;
        this.second = useCaseSpec;
    }

    /**
     * Kind 12 makes r run the same initialization through the holder.
     */
    public CallbackHandler(GlRendererHolder glRendererHolder, UseCaseSpec useCaseSpec) {
        this.kind = 12;
        this.first = glRendererHolder;
        this.second = useCaseSpec;
    }

    /**
     * Kind 22 makes r post image requests on the config and record the waiting callback in the
     * list.
     */
    public CallbackHandler(CaptureSessionFactory captureSessionFactory, CaptureSessionConfig captureSessionConfig, ArrayList arrayList) {
        this.kind = 22;
        this.first = captureSessionConfig;
        this.second = arrayList;
    }
}
