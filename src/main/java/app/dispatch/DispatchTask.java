/*
 * Packages a deferred call as a Runnable. The opcode picks one of eighteen branches, and the
 * target and three argument fields are cast to whatever that branch needs. Most opcodes forward
 * straight to a picker, image-store, WebRTC, camera or activity method. The rest run inline logic:
 * a date picker's year view, a loading indicator's text, the dev error dialog, an SDP promise
 * result, preview surface release and audio track release. All fields are final, so an instance
 * can be posted to an executor or handler and run later.
 */
package app.dispatch;

import android.app.Dialog;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.AudioTrack;
import android.os.Handler;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.camera.ImageStoreManager;
import com.renravo.MainActivity;
import com.mrousavy.camera.core.extensions.ImageCapture_takePictureKt$takePicture$2$1;
import com.gardalor.WebRTCModule.WebRTCModule;
import com.reactcommunity.rndatetimepicker.DatePickerModule;
import com.reactcommunity.rndatetimepicker.MaterialDatePickerModule;
import com.reactcommunity.rndatetimepicker.MaterialTimePickerModule;
import com.reactcommunity.rndatetimepicker.TimePickerModule;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

// Deferred call whose action is selected by the opcode.
public final class DispatchTask implements Runnable {
    /**
     * Values 0 to 16 select a case; any other value runs the audio track release in the default
     * branch.
     */
    public final int opcode;
    public final Object target;
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;

    /**
     * Fixes the opcode at 6 and stores the picker, calendar holder, live data and owner as target,
     * arg1, arg2 and arg3, in that order.
     */
    public DispatchTask(com.google.android.material.datepicker.s_2 datePicker, picker.CalendarHolder holder,
            viewsearch.ViewSearch viewSearch, androidx.lifecycle.B_2 liveData, activity.HostActivity owner) {
        this.opcode = 6;
        this.target = datePicker;
        this.arg1 = holder;
        this.arg2 = liveData;
        this.arg3 = owner;
    }

    /**
     * Arguments must match the casts of the chosen case. Opcodes 4 and 5 expect the ReadableMap in
     * target and the module in arg3, the reverse of opcodes 3 and 7.
     */
    public DispatchTask(Object target, Object arg1, Object arg2, Object arg3, int opcode) {
        this.opcode = opcode;
        this.target = target;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
    }

    @Override
    public void run() {
        switch (opcode) {
            case 0:
                ((PhotoCapture) target).takePicture((CaptureOptions) arg1, (Executor) arg2, (ImageCapture_takePictureKt$takePicture$2$1) arg3);
                return;
            case 1:
                ImageStoreManager.a((ImageStoreManager) target, (String) arg1, (Callback) arg2, (Callback) arg3);
                return;
            case 2:
                ((MainActivity) target).emitMessageNotificationTapped((String) arg1, (String) arg2, (String) arg3);
                return;
            case 3:
                DatePickerModule.a((DatePickerModule) target, (androidx.fragment.app.l0_2) arg1, (ReadableMap) arg2, (Promise) arg3);
                return;
            case 4:
                MaterialDatePickerModule.a((ReadableMap) target, (Promise) arg1, (androidx.fragment.app.l0_2) arg2, (MaterialDatePickerModule) arg3);
                return;
            case 5:
                MaterialTimePickerModule.a((ReadableMap) target, (Promise) arg1, (androidx.fragment.app.l0_2) arg2, (MaterialTimePickerModule) arg3);
                return;
            case 6: {
                com.google.android.material.datepicker.s_2 datePicker = (com.google.android.material.datepicker.s_2) target;
                picker.CalendarHolder holder = (picker.CalendarHolder) arg1;
                androidx.lifecycle.B_2 liveData = (androidx.lifecycle.B_2) arg2;
                activity.HostActivity owner = (activity.HostActivity) arg3;

                // A missing dialog, window or decor view ends the action silently, with no
                // fallback to the observer removal below.
                Dialog dialog = datePicker.getDialog();
                if (dialog == null) {
                    return;
                }

                Window window = dialog.getWindow();
                if (window == null) {
                    return;
                }

                View decorView = window.getDecorView();
                if (decorView == null) {
                    return;
                }

                Calendar calendar = (Calendar) holder.value;

                // String.valueOf gives plain digits with no grouping separator, so the text matcher
                // compares against the bare year.
                String year = String.valueOf(calendar.get(Calendar.YEAR));

                viewsearch.TextMatcher matcher = new viewsearch.TextMatcher(year, 0);
                // Searches the decor view tree for a view whose text matches the selected year
                // string.
                View yearView = viewsearch.ViewSearch.findView(decorView, matcher);

                if (yearView != null) {
                    yearView.performClick();
                } else {
                    // No view shows the year: detach every observer bound to the owner.
                    androidx.lifecycle.B_2.a("removeObservers");
                    Iterator iterator = liveData.b.iterator();
                    while (iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        if (((androidx.lifecycle.A_2) entry.getValue()).c(owner)) {
                            liveData.i((androidx.lifecycle.E_2) entry.getKey());
                        }
                    }
                }
                return;
            }
            case 7:
                TimePickerModule.a((TimePickerModule) target, (androidx.fragment.app.l0_2) arg1, (ReadableMap) arg2, (Promise) arg3);
                return;
            case 8: {
                Integer progress = (Integer) target;
                Integer total = (Integer) arg1;
                devtools.LoadingIndicator indicator = (devtools.LoadingIndicator) arg2;
                String message = (String) arg3;

                // The percent suffix appears only when both counts are present and total is
                // positive, which also avoids dividing by zero. The float cast on progress makes
                // the division fractional, so 3 of 8 gives 37.5 rather than 0. The default locale
                // chooses the decimal separator.
                String percent = progress != null && total != null && total.intValue() > 0
                        ? String.format(Locale.getDefault(), " %.1f%%",
                        (float) progress.intValue() / total.intValue() * 100)
                        : "";
                TextView textView = (TextView) indicator.textView;
                // Without a text view the update is dropped.
                if (textView != null) {
                    // A null message falls back to Loading and the ellipsis is always appended;
                    // for example, a null message with progress 3 and total 8 shows Loading 37.5%…
                    // as the text.
                    textView.setText((message == null ? "Loading" : message) + percent + "\u2026");
                }
                return;
            }
            case 9: {
                com.facebook.react.devsupport.G_2 devSupport = (com.facebook.react.devsupport.G_2) target;
                String message = (String) arg1;
                com.facebook.react.devsupport.a0_2[] stack = (com.facebook.react.devsupport.a0_2[]) arg2;
                errors.ErrorKind errorKind = (errors.ErrorKind) arg3;

                // The three arguments are stored before any dialog check. A dialog already on
                // screen therefore keeps its place, but the stored error is still replaced by the
                // latest one.
                devSupport.k = message;
                devSupport.l = stack;
                devSupport.m = errorKind;
                // The RedBox surface delegate is created once and reused by later reports.
                if (devSupport.s == null) {
                    devtools.DialogSurfaceDelegate delegate = new devtools.DialogSurfaceDelegate(devSupport);
                    delegate.createContentView("RedBox");
                    devSupport.s = delegate;
                }
                devtools.DialogSurfaceDelegate current = devSupport.s;
                if (current != null) {
                    Dialog dialog = (com.facebook.react.devsupport.M_2) current.dialog;
                    // An already visible dialog is left as it is, so repeated errors do not call
                    // show again.
                    if (dialog != null && dialog.isShowing()) {
                        return;
                    }
                }
                devtools.DialogSurfaceDelegate shown = devSupport.s;
                if (shown != null) {
                    shown.show();
                }
                return;
            }
            case 10:
                WebRTCModule.G((WebRTCModule) target, (String) arg1, (ReadableMap) arg2, (Promise) arg3);
                return;
            case 11:
                WebRTCModule.t((WebRTCModule) target, (ReadableMap) arg1, (Callback) arg2, (Callback) arg3);
                return;
            case 12: {
                com.gardalor.WebRTCModule.W_2 observer = (com.gardalor.WebRTCModule.W_2) target;
                SessionDescription description = (SessionDescription) arg1;
                PeerConnection connection = (PeerConnection) arg2;
                Promise promise = (Promise) arg3;

                WritableMap result = Arguments.createMap();
                WritableMap sdpInfo = Arguments.createMap();
                // The resolved map holds sdpInfo, with the description text and its canonical type
                // string, plus transceiversInfo built from the connection.
                sdpInfo.putString("sdp", description.description);
                sdpInfo.putString("type", description.type.canonicalForm());
                result.putArray("transceiversInfo", WebRTCModule.O(observer.c, connection));
                result.putMap("sdpInfo", sdpInfo);
                promise.resolve(result);
                return;
            }
            case 13: {
                preview.TextureViewRenderer renderer = (preview.TextureViewRenderer) target;
                Surface surface = (Surface) arg1;
                androidx.concurrent.futures.n_2 releaseFuture = (androidx.concurrent.futures.n_2) arg2;
                PreviewSurfaceRequest surfaceRequest = (PreviewSurfaceRequest) arg3;

                logging.Log2.debug("TextureViewImpl", "Safe to release surface.");
                cameracore.SurfaceReleaseListener listener = renderer.releaseListener;
                // The release listener fires at most once, since it is cleared right after being
                // called.
                if (listener != null) {
                    listener.onReleased();
                    renderer.releaseListener = null;
                }
                surface.release();
                // The future and request are cleared only if they are still the ones this task
                // captured, so a newer request installed before this runs is kept.
                if (renderer.releaseFuture == releaseFuture) {
                    renderer.releaseFuture = null;
                }
                if (renderer.surfaceRequest == surfaceRequest) {
                    renderer.surfaceRequest = null;
                }
                return;
            }
            case 14:
                ((CameraCaptureSession.CaptureCallback) ((cameraimpl.CaptureCallbackRelay) target).callback).onCaptureCompleted((CameraCaptureSession) arg1, (CaptureRequest) arg2, (TotalCaptureResult) arg3);
                return;
            case 15:
                ((CameraCaptureSession.CaptureCallback) ((cameraimpl.CaptureCallbackRelay) target).callback).onCaptureProgressed((CameraCaptureSession) arg1, (CaptureRequest) arg2, (CaptureResult) arg3);
                return;
            case 16:
                ((CameraCaptureSession.CaptureCallback) ((cameraimpl.CaptureCallbackRelay) target).callback).onCaptureFailed((CameraCaptureSession) arg1, (CaptureRequest) arg2, (CaptureFailure) arg3);
                return;
            default: {
                AudioTrack track = (AudioTrack) target;
                TypedDispatcher listener = (TypedDispatcher) arg1;
                Handler handler = (Handler) arg2;
                audio.AudioTrackConfig config = (audio.AudioTrackConfig) arg3;

                // The finally block makes sure the callback post and the counter decrement run
                // even when flush or release throws.
                try {
                    track.flush();
                    track.release();
                } finally {
                    // Posts only to a handler whose looper thread is still alive, and a null
                    // listener skips the post; the handler must be non-null whenever the listener
                    // is.
                    if (listener != null && handler.getLooper().getThread().isAlive()) {
                        handler.post(new cameraimpl.CallbackTask(16, listener, config));
                    }
                    // pendingReleaseCount is shared by all release tasks and is changed only under
                    // this lock. The decrement that brings it to zero shuts the release executor
                    // down and clears the field.
                    synchronized (audio.AudioOutput.releaseLock) {
                        audio.AudioOutput.pendingReleaseCount--;
                        if (audio.AudioOutput.pendingReleaseCount == 0) {
                            audio.AudioOutput.releaseExecutor.shutdown();
                            audio.AudioOutput.releaseExecutor = null;
                        }
                    }
                }
                return;
            }
        }
    }
}
