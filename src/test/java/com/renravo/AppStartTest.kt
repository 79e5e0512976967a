/*
 * Launches the app under Robolectric and checks a started host from three sides. The first test
 * checks the native modules JavaScript can reach, and that both the React context and MainActivity
 * point at the launched activity. The second checks the navigation-bar color and icon appearance
 * in night and then day mode, and the third checks that the content view's bottom padding follows
 * keyboard insets. Each test calls launchApp, so it gets its own host and activity.
 */
package com.renravo

import android.content.res.Configuration
import android.graphics.Color
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import com.renravo.call.CallBridgeModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launchStartsTheHostWithTheAppModules() {
        val launched = launchApp()
        val activity = launched.activity.get()
        val context = launched.context
        assertTrue(context.getNativeModule("CallIntentModule") is CallIntentModule)
        assertTrue(context.getNativeModule("FlagSecure") is FlagSecureModule)
        assertTrue(context.getNativeModule("ImageOrientationFixer") is ImageOrientationFixerModule)
        assertTrue(context.getNativeModule("CallBridgeModule") is CallBridgeModule)
        assertSame(activity, context.currentActivity)
        assertSame(activity, MainActivity.currentInstance)
    }

    /**
     * True when the light-navigation-bar appearance bit is set, which gives dark icons on a light
     * bar; the !! assumes the window has an insets controller.
     */
    private fun lightNavBar(activity: MainActivity) =
        activity.window.insetsController!!.systemBarsAppearance and WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS != 0

    @Test
    @Config(qualifiers = "night")
    fun navigationBarFollowsNightMode() {
        val controller = launchApp().activity
        val activity = controller.get()
        assertEquals(Color.parseColor("#0F0F12"), activity.window.navigationBarColor)
        assertTrue(!lightNavBar(activity))

        // Copies the current configuration and replaces only the night bits of uiMode with "no",
        // leaving the other ui mode bits as they were.
        val day = Configuration(activity.resources.configuration).apply {
            uiMode = (uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or Configuration.UI_MODE_NIGHT_NO
        }
        // The resource qualifiers are switched as well, so resources resolved after the change
        // come from the day set.
        RuntimeEnvironment.setQualifiers("notnight")
        controller.configurationChange(day)
        assertEquals(Color.parseColor("#FFFFFF"), activity.window.navigationBarColor)
        assertTrue(lightNavBar(activity))
    }

    @Test
    fun keyboardInsetsPadTheContentBottom() {
        val activity = launchApp().activity.get()
        val content = activity.findViewById<View>(android.R.id.content)
        // Builds insets that carry only a bottom IME inset of the given height, visible when the
        // height is above zero, and dispatches them to the content view.
        fun dispatch(ime: Int) = content.dispatchApplyWindowInsets(
            WindowInsets.Builder()
                .setInsets(WindowInsets.Type.ime(), android.graphics.Insets.of(0, 0, 0, ime))
                .setVisible(WindowInsets.Type.ime(), ime > 0).build())

        dispatch(300)
        assertEquals(300, content.paddingBottom)
        // A zero inset with the IME hidden must bring the padding back to 0 rather than keep the
        // last height.
        dispatch(0)
        assertEquals(0, content.paddingBottom)
    }
}
