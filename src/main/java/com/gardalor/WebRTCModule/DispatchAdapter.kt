/*
 * Routes many unrelated callback interfaces through one class. Each override either switches on
 * kind to pick a behaviour or ignores kind and casts delegate to the one type that override
 * expects. A kind and delegate that do not match fail only when the callback runs, with a
 * ClassCastException. Several branches just forward to the delegate. Others do the work
 * themselves: building a CMCD config, collecting timed cues, handling WebView permission results,
 * and starting Worker tasks whose futures are completed later through a Completer.
 */
package com.gardalor.WebRTCModule

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.PermissionRequest

import androidx.appcompat.widget.SearchView
import androidx.concurrent.futures.CallbackToFutureAdapter

import app.notifee.core.BlockStateBroadcastReceiver
import app.notifee.core.ForegroundService
import app.notifee.core.Logger
import app.notifee.core.Notifee
import app.notifee.core.Worker
import app.notifee.core.database.NotifeeCoreDatabase
import app.notifee.core.event.BlockStateEvent
import app.notifee.core.event.ForegroundServiceEvent
import app.notifee.core.interfaces.MethodCallResult
import app.notifee.core.model.NotificationModel

import audio.AudioCapture
import audio.AudioReleaseTask
import cachekeys.UriKey
import callbacks.FutureCallbackAdapter
import camera.FrameTracker
import capture.AePreCaptureTask
import capture.PostCaptureTask
import cmcd.CmcdConfig
import cmcdfactory.CmcdConfigFactory
import cmcdprops.CmcdProps
import cmcdrequest.RequestConfigAdapter
import cmcdsource.CmcdHolder
import consumers.ItemConsumer
import core.AppContext
import cueoutput.CueReceiver
import cuesutil.CueLists
import drm.DrmEngine
import drm.DrmEngineProvider
import drm.DrmManager
import drm.DrmManagerProvider
import drm.StaticDrmEngine
import functions.ValueFunction
import futures.AsyncTransform
import futures.CallbackListener
import futures.EmptyResult
import futures.TaskExecutor
import futures.TaskResult
import app.tasks.CallbackHandler
import listeners.ResultListener
import logging.LogUtil
import media.MediaEntry
import mediautil.Checks
import mediautil.Transformer
import notifeework.BundleCallback
import notifeework.CallbackExecutor
import notifeework.MainExecutor
import notifeework.TriggerResultHandler
import predicates.KeyPredicate
import preview.PreviewSurfaceProvider
import promises.ResultPromise
import repository.WorkDataRepository
import sink.DefaultSink
import sink.OutputSink
import sink.SinkFactory
import storage.BundleCodec
import storage.ChainedTask
import storage.NotificationRecord
import subtitles.CueCollector
import subtitles.CueEntry
import subtitles.TimedCues
import tasks.LookupTask
import triggers.TriggerTransform
import webview.PermissionChromeClient
import workruntime.WorkFailure
import workruntime.WorkResults

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.PermissionListener
import com.swmansion.rnscreens.CustomSearchView
import com.swmansion.rnscreens.SearchBarView
import com.visioncamerafacedetector.ImageFaceDetectorModule

import io.invertase.notifee.HeadlessTask

import java.util.ArrayList
import java.util.UUID

import okhttp3.Call
import okhttp3.EventListener

/** Shared callback implementation; [kind] selects the behaviour and [delegate] is the wrapped target. */
class DispatchAdapter(@JvmField val kind: Int, @JvmField val delegate: Any) : ListResultCallback, SearchView.OnCloseListener, ResultListener, PermissionListener, CallbackToFutureAdapter.Resolver<Any?>, KeyPredicate, HeadlessTask.GenericCallback, ValueFunction, MethodCallResult<Void?>, AsyncTransform, EventListener.Factory, Transformer, ItemConsumer, CmcdConfigFactory, DrmManagerProvider, SinkFactory, DrmEngineProvider {

    /**
     * For kind 22, each call builds a new config. A random UUID becomes the session id and the
     * entry's mediaId the content id, and both are checked to be at most 64 characters. A
     * configured mode of 0 or 1 is kept, while any other value, such as 2, logs a warning and
     * becomes 0. Every other kind asks the delegate factory instead.
     */
    override fun buildRequest(mediaEntry: MediaEntry): CmcdConfig = when (kind) {
        22 -> {
            val arg = delegate as CmcdHolder
            val uuid = UUID.randomUUID().toString()
            val requestId = mediaEntry.mediaId
            val mode = RequestConfigAdapter(28, arg)
            val configuredMode = (arg.props as CmcdProps).mode
            // Unsupported modes fall back to 0 (request header)
            var resolvedMode = 0
            if (configuredMode != 0) {
                if (configuredMode != 1) {
                    LogUtil.warn("CMCDConfig", "Unsupported mode: " + configuredMode + ", fallback on MODE_REQUEST_HEADER")
                } else {
                    resolvedMode = 1
                }
            }
            val config = CmcdConfig()
            Checks.checkArgument(uuid == null || uuid.length <= 64)
            Checks.checkArgument(requestId == null || requestId.length <= 64)
            config.sessionId = uuid
            config.contentId = requestId
            config.requestConfig = mode
            config.transmissionMode = resolvedMode
            config
        }
        else -> (delegate as CmcdConfigFactory).buildRequest(mediaEntry)
    }

    /**
     * Kind 18 wraps each TimedCues in a CueEntry whose cues carry the item's duration, and always
     * adds it to the collector's entries. It outputs the entry only when startLimit equals the
     * constant tested or the item's endTime is at or past startLimit. For example, with startLimit
     * 5000, an item ending at 4999 is stored but not output.
     */
    override fun accept(value: Any?) {
        when (kind) {
            18 -> {
                val recorder = delegate as CueCollector
                val item = value as TimedCues
                val element = CueEntry(item.startTime, CueLists.withDuration(item.cues, item.duration))
                recorder.entries.add(element)
                val startLimit = recorder.startLimit
                if (startLimit == -9223372036854775807L || item.endTime >= startLimit) {
                    recorder.output(element)
                }
            }
            else -> (delegate as CueReceiver).onCues(value as TimedCues)
        }
    }

    /**
     * The timestamp is cast to a nullable Long, so a null passes through but a non-Long argument
     * throws a ClassCastException.
     */
    override fun transform(timestamp: Any?): Any? = (delegate as FrameTracker).resolve(timestamp as Long?)

    override fun handleResult(result: Any?) = ImageFaceDetectorModule.a(delegate as ResultPromise, result)

    /**
     * Returns the same delegate manager for every media entry; the entry is never read.
     */
    override fun getSource(mediaEntry: MediaEntry): DrmManager = delegate as DrmManager

    /**
     * Kind 8 completes a block-state event, and every other kind treats the delegate as a
     * foreground service event.
     */
    override fun call() {
        when (kind) {
            8 -> (delegate as BlockStateEvent).setCompletionResult()
            else -> (delegate as ForegroundServiceEvent).setCompletionResult()
        }
    }

    /**
     * Every call gets the one shared delegate listener rather than its own instance.
     */
    override fun create(call: Call): EventListener = delegate as EventListener

    /**
     * Kind 2 closes through CustomSearchView and any other kind through SearchBarView, and the
     * Boolean comes from that static helper.
     */
    override fun onClose(): Boolean = when (kind) {
        2 -> CustomSearchView.m(delegate as CustomSearchView)
        else -> SearchBarView.h(delegate as SearchBarView)
    }

    /**
     * Kind 0 copies every track map into a bridge array and passes it with streamId to the JS
     * callback. Other kinds treat the delegate as a screen share request and resolve its promise
     * with streamId and only the first track.
     */
    override fun onResult(streamId: String, tracks: ArrayList<*>) = when (kind) {
        0 -> {
            val callback = delegate as Callback
            val array = Arguments.createArray()
            for (map in tracks) {
                array.pushMap(map as WritableMap)
            }
            callback.invoke(streamId, array)
        }
        else -> {
            val request = delegate as ScreenShareRequest
            val result = Arguments.createMap()
            result.putString("streamId", streamId)
            // An empty track list rejects the promise rather than resolving it without a track.
            if (tracks.size == 0) {
                request.promise.reject(RuntimeException("No ScreenTrackInfo found."))
            } else {
                result.putMap("track", tracks[0] as ReadableMap)
                request.promise.resolve(result)
            }
            Unit
        }
    }

    /**
     * Ignores the UUID and returns the delegate engine for any scheme.
     */
    override fun getProvider(uuid: UUID): DrmEngine = delegate as StaticDrmEngine

    /**
     * Kind 12 completes the block-state work future with WorkFailure when e is non-null and with
     * success otherwise. Other kinds stop the foreground service and reset the static fields q and
     * X.
     */
    override fun onComplete(e: Exception?, result: Void?) {
        when (kind) {
            12 -> {
                val completer = delegate as CallbackToFutureAdapter.Completer<Any?>
                val blockStateField = BlockStateBroadcastReceiver.a
                if (e != null) {
                    Logger.e("BlockState", "background work failed with error: ", e)
                    completer.set(WorkFailure())
                } else {
                    Logger.v("BlockState", "background work completed successfully")
                    completer.set(WorkResults.success())
                }
            }
            else -> {
                val service = delegate as ForegroundService
                val currentNotificationId = ForegroundService.q
                // Passing true also removes the service's notification.
                service.stopForeground(true)
                ForegroundService.q = null
                ForegroundService.X = -1
            }
        }
    }

    /**
     * Pairs each permission with its grant result by index, so both arrays must have the same
     * length. Audio, camera and protected-media results are collected into grantedPermissions as
     * WebView resource names when granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        val chromeClient = delegate as PermissionChromeClient
        val ungrantedPermissions = chromeClient.pendingPermissions
        chromeClient.permissionsRequestShown = false
        var mediaPermissionSeen = false
        for (i in permissions.indices) {
            val permission = permissions[i]
            val granted = (grantResults[i] == PackageManager.PERMISSION_GRANTED)
            // A location result is passed to the pending geolocation callback once, with false as
            // its third argument. The callback and origin are then cleared so a later result
            // cannot call it again.
            if (permission == Manifest.permission.ACCESS_FINE_LOCATION) {
                val listener = chromeClient.geolocationCallback
                if (listener != null) {
                    val permissionsKey = chromeClient.geolocationOrigin
                    if (permissionsKey != null) {
                        if (granted) {
                            listener.invoke(permissionsKey, true, false)
                        } else {
                            listener.invoke(permissionsKey, false, false)
                        }
                        chromeClient.geolocationCallback = null
                        chromeClient.geolocationOrigin = null
                    }
                }
            }
            if (permission == Manifest.permission.RECORD_AUDIO) {
                mediaPermissionSeen = true
                if (granted) {
                    chromeClient.grantedPermissions?.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                }
            }
            if (permission == Manifest.permission.CAMERA) {
                mediaPermissionSeen = true
                if (granted) {
                    chromeClient.grantedPermissions?.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                }
            }
            if (permission == PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID) {
                mediaPermissionSeen = true
                if (granted) {
                    chromeClient.grantedPermissions?.add(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)
                }
            }
        }
        // The WebView request is granted, with every resource collected so far, only if a media
        // permission appeared and both the request and the granted list exist. Both are then
        // cleared so the same request is never granted twice.
        if (mediaPermissionSeen) {
            if (chromeClient.permissionRequest != null) {
                chromeClient.grantedPermissions?.let {
                    chromeClient.permissionRequest!!.grant(it.toTypedArray())
                    chromeClient.permissionRequest = null
                    chromeClient.grantedPermissions = null
                }
            }
        }
        // If the client's pending list is not empty, those permissions are requested in a new
        // round and false is returned; otherwise the result is true.
        return if (!ungrantedPermissions.isEmpty()) {
            chromeClient.requestPermissions(ungrantedPermissions)
            false
        } else {
            true
        }
    }

    /**
     * Always hands back the delegate as the output sink.
     */
    override fun getSink(): OutputSink = delegate as DefaultSink

    /**
     * Passes the completer to different work for each kind and returns the debug label for the
     * future. Kind 6 schedules a release on the audio executor, and 16 stores the completer until
     * the next frame. Kind 28 starts an AE pre-capture, and the default finishes capture and
     * completes with null at once.
     */
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any? {
        return when (kind) {
            6 -> {
                val audioSource = delegate as AudioCapture
                audioSource.executor.execute(AudioReleaseTask(0, audioSource, completer))
                "AudioSource-release"
            }
            14 -> {
                val worker = delegate as Worker
                worker.m0 = completer
                val inputData = worker.X.inputData
                val workType = inputData.getString("workType")
                val key = inputData.values
                // A task without workType is completed as a success rather than a failure.
                if (workType == null) {
                    Logger.d("Worker", "received task with no input key type.")
                    completer.set(WorkResults.success())
                    return "Worker.startWork operation cancelled - no input."
                }
                if (workType == "app.notifee.core.BlockStateBroadcastReceiver.WORKER") {
                    Logger.d("Worker", "received task with type $workType")
                    val blockStateField = BlockStateBroadcastReceiver.a
                    Logger.v("BlockState", "starting background work")
                    // Extras that are missing or of the wrong type fall back to blocked=false and
                    // type 4. Type 4 runs the callback at once with null. Types 5 and 6 look up
                    // the channel or channel group by channelOrGroupId and continue through the
                    // handler, and any other type just succeeds.
                    val blockedValue = key.get("blocked")
                    val blocked = if (blockedValue is Boolean) blockedValue else false
                    val typeValue = key.get("type")
                    val type = if (typeValue is Int) typeValue else 4
                    val callback = BundleCallback(completer, blocked, type)
                    if (type == 4) {
                        callback.handle(null)
                    } else {
                        val handler = CallbackHandler(19, completer, callback)
                        val channelOrGroupId = inputData.getString("channelOrGroupId")
                        when (type) {
                            5 -> Notifee.getInstance().getChannel(channelOrGroupId, handler)
                            6 -> Notifee.getInstance().getChannelGroup(channelOrGroupId, handler)
                            else -> {
                                Logger.e("BlockState", "unknown block state work type")
                                completer.set(WorkResults.success())
                            }
                        }
                    }
                } else if (workType == "app.notifee.core.NotificationManager.TRIGGER") {
                    // Trigger work looks up the stored record by id on the database executor. It
                    // then chains the trigger callback on the main listening executor.
                    val mainExecutor = MainExecutor.executor
                    val id = inputData.getString("id")
                    val repository = WorkDataRepository(AppContext.context)
                    val triggerCallback = CallbackHandler(20, inputData, completer)
                    val databaseExecutor = NotifeeCoreDatabase.l
                    val lookupTask = LookupTask(4, repository, id)
                    val task = (databaseExecutor as TaskExecutor).submit(lookupTask)
                    val chained = ChainedTask(task)
                    val submit = chained.then(triggerCallback, MainExecutor.listeningExecutor)
                    // The completer is not set on this path; TriggerResultHandler completes it
                    // when the chained future finishes.
                    val resultHandler = TriggerResultHandler(completer, inputData, id, 0)
                    val futureCallback = FutureCallbackAdapter(22, resultHandler)
                    submit.addListener(CallbackListener(0, submit, futureCallback), MainExecutor.listeningExecutor)
                } else {
                    Logger.d("Worker", "unknown work type received: $workType")
                    completer.set(WorkResults.success())
                    return "Worker.startWork operation cancelled - unknown work type."
                }
                "Worker.startWork operation created successfully."
            }
            16 -> {
                (delegate as PreviewSurfaceProvider).frameCompleter.set(completer)
                "textureViewImpl_waitForNextFrame"
            }
            28 -> {
                val task = delegate as AePreCaptureTask
                val control = task.session.exposureControl
                control.triggerPreCapture(completer)
                val state = task.state
                state.preCaptureStarted = true
                "AePreCapture"
            }
            else -> {
                // finishCapture runs before the completer is set, so listeners see completion only
                // after capture has finished.
                val task = delegate as PostCaptureTask
                task.pipeline.captureControl.finishCapture()
                completer.set(null)
                "invokePostCaptureFuture"
            }
        }
    }

    /**
     * Goes on only when the record and both of its byte arrays are present. It decodes the extras
     * and the notification, submits the notification, and then chains TriggerTransform with the
     * event id on the callback executor. Otherwise it logs and returns EmptyResult.NONE.
     */
    override fun apply(input: Any?): TaskResult {
        val eventId = delegate as String
        val notificationRecord = input as NotificationRecord?
        if (notificationRecord != null && notificationRecord.notificationBytes != null && notificationRecord.extrasBytes != null) {
            val bundle = BundleCodec.fromBytes(notificationRecord.extrasBytes)
            val notification = NotificationModel(BundleCodec.fromBytes(notificationRecord.notificationBytes))
            val future = ChainedTask(MainExecutor.submitNotification(notification, bundle))
            return future.then(TriggerTransform(bundle, notification, eventId, notificationRecord), CallbackExecutor.executor)
        }
        Logger.w("NotifeeAlarmManager", "Attempted to handle doScheduledWork but no notification data was found.")
        return EmptyResult.NONE
    }

    /**
     * A key passes when it matches the delegate Uri; input that is not a UriKey throws a
     * ClassCastException.
     */
    override fun test(key: Any?): Boolean = (key as UriKey).matches(delegate as Uri)
}
