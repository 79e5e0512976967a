/*
 * Checks how ActionTask(kind, target).runAction(config) behaves for each target it is given. Kind
 * 0 resets a PhotoCapture: a capture still in flight is aborted, reported and issued again. Kind 1
 * leaves a fresh PreviewUseCase alone, and kind 2 runs a group's callbacks in order. Kind 4 stores
 * a metering session's config and posts an attach task only while its use case is attached. The
 * photo fixtures share one capture with a camera, plus a pending request whose failures are
 * collected.
 */
package app.dispatch

import cameracore.CaptureSessionConfig
import cameracore.PhotoCaptureConfig
import cameracore.SessionCallback
import cameracore.SessionConfigAssembler
import cameracore.StreamSpecification
import cameraimpl.CameraController
import cameraimpl.CameraTask
import cameraimpl.MeteringRepeatingSession
import cameraimpl.UseCaseAttachTask
import capturepipeline.PendingPictureRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ActionTaskTest {
    private var resets = 0
    /**
     * Counts notifyReset calls, so the tests can check that a reset happened exactly once.
     */
    private val capture = object : PhotoCapture() { override fun notifyReset() { resets++ } }.apply {
        camera = Any(); cameraId = "0"; currentConfig = PhotoCaptureConfig(); attachedStreamSpec = StreamSpecification()
    }
    private val failures = mutableListOf<Exception>()
    private val request = PendingPictureRequest().apply {
        pictureRequest = "picture-1"; retryControl = capture.requestQueue; callback = PendingPictureRequest.Callback { failures += it }
    }

    @Test
    fun photoCaptureResetAbortsTheRequestInFlightRebuildsAndIssuesTheNext() {
        capture.requestQueue.currentRequest = request
        capture.requestQueue.requests.add("picture-2")

        // The capture's future is not complete, so the request in flight is aborted. "picture-1"
        // is issued again and "picture-2" stays queued.
        ActionTask(0, capture).runAction(CaptureSessionConfig())

        assertTrue(request.aborted)
        assertTrue(request.captureFuture.isCancelled)
        assertTrue(request.completer.isDone)
        // The abort reaches the callback as a failure with this message.
        assertEquals("The request is aborted silently and retried.", failures.single().message)
        assertFalse(capture.requestQueue.paused)
        assertEquals(listOf("picture-1"), capture.requestQueue.issuedRequests)
        assertEquals(listOf("picture-2"), capture.requestQueue.requests.toList())
        assertNotNull(capture.sessionConfigBuilder)
        assertEquals(1, capture.attachedSessionConfigs.size)
        assertEquals(1, resets)
    }

    @Test
    fun aCompletedCaptureIsNotAbortedAndWithoutCameraNothingChanges() {
        // A completed capture future marks the request as finished, so the reset must not abort
        // it.
        request.captureCompletion.future.complete(null)
        capture.requestQueue.currentRequest = request
        ActionTask(0, capture).runAction(CaptureSessionConfig())
        assertFalse(request.aborted)
        assertTrue(failures.isEmpty())
        assertEquals(1, capture.attachedSessionConfigs.size)

        // With no camera the action leaves the reset count and the queue unchanged.
        capture.camera = null
        capture.requestQueue.requests.add("picture-2")
        ActionTask(0, capture).runAction(CaptureSessionConfig())
        assertEquals(1, resets)
        assertEquals(listOf("picture-2"), capture.requestQueue.requests.toList())

        var rebuilt = false
        val preview = object : PreviewUseCase() {
            override fun rebuildSessionConfig(config: cameracore.PreviewOptions?, spec: StreamSpecification?) { rebuilt = true }
        }
        // A fresh preview is not rebuilt.
        ActionTask(1, preview).runAction(CaptureSessionConfig())
        assertFalse(rebuilt)
    }

    @Test
    fun groupedCallbacksRunInOrderWithTheSameConfig() {
        val calls = mutableListOf<Pair<String, CaptureSessionConfig>>()
        val group = SessionConfigAssembler()
        group.callbacks += SessionCallback { calls += "first" to it }
        group.callbacks += SessionCallback { calls += "second" to it }
        val config = CaptureSessionConfig()

        ActionTask(2, group).runAction(config)

        assertEquals(listOf("first", "second"), calls.map { it.first })
        // Each callback receives the very same config instance.
        calls.forEach { assertSame(config, it.second) }
    }

    @Test
    fun meteringRepeatingResetReattachesOnlyWhenAttached() {
        val posted = mutableListOf<Runnable>()
        val camera = CameraController().apply { executor = java.util.concurrent.Executor { posted += it } }
        val session = MeteringRepeatingSession().apply { listener = CameraTask(camera, 0) }
        camera.meteringRepeating = session

        // Not yet attached, so the config is stored but nothing is posted to the camera's
        // executor.
        ActionTask(4, session).runAction(CaptureSessionConfig())
        assertTrue(session.sessionConfig is CaptureSessionConfig)
        assertTrue(posted.isEmpty())

        camera.attachedUseCaseIds += CameraController.getUseCaseId(session)
        ActionTask(4, session).runAction(CaptureSessionConfig())
        // Once attached, exactly one UseCaseAttachTask carrying that session's id is posted.
        assertEquals(CameraController.getUseCaseId(session), (posted.single() as UseCaseAttachTask).useCaseId)

        val unattached = MeteringRepeatingSession()
        // A session without a listener or camera still gets its config.
        ActionTask(4, unattached).runAction(CaptureSessionConfig())
        assertNotNull(unattached.sessionConfig)
    }
}
