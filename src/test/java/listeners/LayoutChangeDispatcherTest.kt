/*
 * Checks that LayoutChangeDispatcher, built from a kind number and a target, reacts to
 * onLayoutChange as each target needs. Kind 0 is paired with a PopupAnchor, 1 with a PanelState, 5
 * with a ViewPortHolder and 3 with a SheetLayout. Each test fires layout changes with chosen new
 * and old sizes and then checks the target's recorded calls or changed fields.
 */
package listeners

import android.view.View
import android.widget.FrameLayout
import android.widget.PopupWindow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sheets.SheetLayout
import viewport.ViewPortHolder

@RunWith(RobolectricTestRunner::class)
class LayoutChangeDispatcherTest {
    private val context = RuntimeEnvironment.getApplication()
    private val view = View(context)

    /**
     * A new dispatcher per call; the new rect is (x, 0, x + w, h) and the old one (0, 0, oldW,
     * oldH), so same sizes with x = 30 make a move without a resize.
     */
    private fun layout(kind: Int, target: Any, w: Int, h: Int, oldW: Int, oldH: Int, x: Int = 0) =
        LayoutChangeDispatcher(kind, target).onLayoutChange(view, x, 0, x + w, h, 0, 0, oldW, oldH)

    @Test
    fun popupFollowsASizeChangeButNotAMove() {
        val updates = mutableListOf<List<Int>>()
        var showing = true
        val window = object : PopupWindow(200, 50) {
            override fun isShowing() = showing
            override fun update(anchor: View, xoff: Int, yoff: Int, width: Int, height: Int) {
                updates += listOf(xoff, yoff, width, height)
            }
        }
        var repositioned = 0
        val anchor = object : PopupAnchor() { override fun updatePosition() { repositioned++ } }
        anchor.popup = window
        anchor.width = 300
        anchor.margin = 8

        // Moved but not resized: the popup is left alone.
        layout(0, anchor, 100, 40, 100, 40, x = 30)
        assertTrue(updates.isEmpty())
        layout(0, anchor, 120, 40, 100, 40)
        // The expected offsets equal 300 − 200 − 8 = 92 and −(50 + 8) = −58 from the anchor width,
        // popup size and margin; −1 keeps the popup's size.
        assertEquals(listOf(listOf(92, -58, -1, -1)), updates)
        assertEquals(1, repositioned)
        // A hidden popup is not updated on a later resize.
        showing = false
        layout(0, anchor, 140, 40, 120, 40)
        assertEquals(1, updates.size)
    }

    @Test
    fun panelsStackUnlessBothLimitsAreExceeded() {
        fun sized(w: Int, h: Int) = View(context).apply { layoutParams = FrameLayout.LayoutParams(w, h); layout(0, 0, w, h) }
        val state = PanelState().apply {
            container = sized(600, 800)
            primary = sized(500, 400)
            secondary = sized(100, 150)
            stacked = true
        }
        // With the container at 600 by 800 the panels are unstacked.
        layout(1, state, 600, 800, 600, 800)
        assertFalse(state.stacked)
        state.container = sized(600, 700)
        // Shrinking only the container's height to 700 makes them stack again.
        layout(1, state, 600, 700, 600, 800)
        assertTrue(state.stacked)
    }

    @Test
    fun sizeChangesRefreshTheirTargets() {
        var refreshed = 0
        val holder = object : ViewPortHolder() { override fun refresh() { refreshed++ } }
        layout(5, holder, 100, 100, 100, 100)
        // The same size leaves the holder alone, while a height change from 100 to 120 refreshes
        // it once.
        layout(5, holder, 100, 120, 100, 100)
        assertEquals(1, refreshed)

        val content = View(context).apply { layoutParams = FrameLayout.LayoutParams(10, 10) }
        val sheet = SheetLayout().apply {
            this.content = content
            anchor = View(context)
            frame = View(context).apply { layoutParams = FrameLayout.LayoutParams(-1, -1).apply { leftMargin = 4; rightMargin = 4; topMargin = 2 } }
            mode = 1
            widthSpec = -2
            maxWidth = 500
            measuredWidth = 400
            padding = 16
        }
        // Even a layout with no size change sets the sheet content's width and height, here from
        // 10 by 10 to 368 by 202.
        layout(3, sheet, 300, 200, 300, 200)
        assertEquals(368, content.layoutParams.width)
        assertEquals(202, content.layoutParams.height)
    }
}
