/*
 * Runs the app's task classes directly, each built from an owner object and an integer or argument
 * order that picks one action. Each test checks the effect on the call service, the main activity,
 * the API server or the window flags. Tests build their surroundings first: fake cameras, a
 * started app with saved auth preferences, or a plain activity.
 */
package app.runnables

import android.app.Activity
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.view.WindowManager.LayoutParams
import apiserver.ApiServer
import com.renravo.ChatAuthPrefs
import com.renravo.call.CallHarness
import com.renravo.launchApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** The app's own task classes, which stand for its posted lambdas. */
@RunWith(RobolectricTestRunner::class)
class AppTasksTest {
    @Test
    fun callServiceTaskEightSwitchesTheCamera() {
        val cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
        // Two cameras are registered, 0 facing back and 1 facing front, so a switch always has a
        // camera of the other facing to move to.
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(cameras).addCamera(id, characteristics)
        }
        val h = CallHarness()
        try {
            // The harness sets up a video call and is closed in finally, whatever the assertions
            // do.
            val svc = h.inCall("video")
            // Action 8 switches cameras, leaving the back camera in use and sending one
            // cameraSwitched event carrying false.
            CallServiceTask(svc, 8).run()
            assertFalse(svc.isCameraFront())
            assertEquals(listOf<Any?>(false), h.listener.named("cameraSwitched"))
        } finally {
            h.close()
        }
    }

    @Test
    fun mainActivityTasksRunTheActivityActions() {
        val launched = launchApp()
        val activity = launched.activity.get()
        // Show-when-locked and keep-screen-on are set first so that action 2 can be seen to clear
        // them.
        activity.setShowWhenLocked(true)
        activity.window.addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Action 2 clears both settings, action 1 emits one call:redrain event, and action 0 moves
        // the task to the back.
        MainActivityTask(activity, 2).run()
        assertFalse(shadowOf(activity).showWhenLocked)
        assertEquals(0, activity.window.attributes.flags and LayoutParams.FLAG_KEEP_SCREEN_ON)
        MainActivityTask(activity, 1).run()
        assertEquals(1, launched.events.payloadsOf("call:redrain").size)
        MainActivityTask(activity, 0).run()
        assertTrue(shadowOf(activity).isTaskMovedToBack)

        // Turn-screen-on is set first so that the helper's clearing shows.
        ActivityWindowHelper.disableTurnScreenOn(activity.apply { setTurnScreenOn(true) })
        assertFalse(shadowOf(activity).turnScreenOn)
    }

    @Test
    fun mainActivityStringTaskPostsTheCallRequestForItsId() {
        val api = ApiServer.start()
        try {
            val activity = launchApp().activity.get()
            // The token and base URL are committed before the tasks run, because the requests are
            // expected at this server's base URL.
            ChatAuthPrefs.get(activity).edit().putString("auth_token", "t").putString("api_base_url", api.baseUrl).commit()
            // Action 0 sends to the answer path and action 1 to the end path, each for the call id
            // it was given.
            MainActivityStringTask(activity, "c5", 0).run()
            MainActivityStringTask(activity, "c6", 1).run()
            assertEquals(listOf("/calls/c5/answer", "/calls/c6/end"), api.requests().map { it.path })
        } finally {
            api.stop()
        }
    }

    @Test
    fun flagSecureTaskSetsTheFlagItsArgumentOrderSelects() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Argument order selects the flag: (true, activity) sets FLAG_SECURE, while (activity,
        // true) sets FLAG_FULLSCREEN.
        FlagSecureTask(true, activity).run()
        assertTrue(activity.window.attributes.flags and LayoutParams.FLAG_SECURE != 0)
        FlagSecureTask(activity, true).run()
        assertTrue(activity.window.attributes.flags and LayoutParams.FLAG_FULLSCREEN != 0)
    }
}
