/*
 * Responds to layout changes of a view, and kind decides which target object the change updates.
 * Most branches act only when the width or height differs from the previous bounds, comparing
 * right minus left and bottom minus top. Kinds 1, 2 and 3 compute new sizes or flags in place or
 * post follow-up work with View.post, so that work runs after the current layout pass instead of
 * inside it. The final branch, used for any kind above 5, recomputes a picture-in-picture source
 * rectangle on every call, even when the size is unchanged.
 */
package listeners

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.tasks.TaskRunnable
import com.google.android.gms.internal.mlkit_vision_face_bundled.m4_2
import com.google.android.material.carousel.CarouselLayoutManager
import com.swmansion.rnscreens.gamma.stack.header.StackHeaderCoordinator
import pip.PipHelper
import sheets.SheetLayout
import video.PipController
import viewport.ViewPortHolder

/**
 * Layout change listener that reacts to size changes of one of several targets, selected by [kind].
 */
public class LayoutChangeDispatcher(public val kind: Int, public val target: Any?) : View.OnLayoutChangeListener {

    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // Only branch 1 assigns and reads this.
        val offset: Int
        when (kind) {
            0 -> {
                val popup = target as PopupAnchor
                val margin = popup.margin
                val dialog = popup.popup
                // A pure move with unchanged size does nothing, and the popup is repositioned only
                // while it is showing.
                if (((right - left != oldRight - oldLeft) || (bottom - top != oldBottom - oldTop)) && dialog.isShowing) {
                    popup.updatePosition()
                    // Example: popup width 300, dialog width 200 and margin 8 give an x offset of
                    // 92; a dialog height of 100 gives a y offset of -108, placing it above the
                    // anchor.
                    dialog.update(v, (popup.width - dialog.width) - margin, -dialog.height - margin, -1, -1)
                }
                return
            }
            1 -> {
                val panelState = target as PanelState
                val root = panelState.container
                // The available area is the container size minus its own padding.
                val contentWidth = (root.width - root.paddingLeft) - root.paddingRight
                val contentHeight = (root.height - root.paddingBottom) - root.paddingTop
                val primary = panelState.primary
                var panelWidth = PanelState.extent(primary)
                if (primary != null) {
                    offset = primary.paddingLeft + primary.paddingRight
                } else {
                    offset = 0
                }
                panelWidth -= offset
                val tmpHeight = if (primary == null) {
                    0
                } else {
                    val params = primary.layoutParams
                    primary.height + (if (params is ViewGroup.MarginLayoutParams) params.topMargin + params.bottomMargin else 0)
                }
                val primaryHeight = tmpHeight - if (primary != null) primary.paddingTop + primary.paddingBottom else 0
                val headerWidth = PanelState.extent(panelState.header)
                // The required width is the larger of the primary width and the header and footer
                // extents added together.
                val requiredWidth = Math.max(panelWidth, headerWidth + PanelState.extent(panelState.footer))
                val secondary = panelState.secondary
                val secondaryHeight = if (secondary == null) {
                    0
                } else {
                    val params = secondary.layoutParams
                    secondary.height + (if (params is ViewGroup.MarginLayoutParams) params.topMargin + params.bottomMargin else 0)
                }
                // Stacked unless both dimensions have strict room. Example: width 400 against
                // required 350, with height 500 against 200 + 2×120 = 440, stays side by side; a
                // secondary height of 160 needs 520, so the panel stacks.
                val stacked = !((contentWidth > requiredWidth) && (contentHeight > primaryHeight + (secondaryHeight * 2)))
                if (panelState.stacked != stacked) {
                    panelState.stacked = stacked
                    // Update 1 is posted only when the stacked flag flips, so repeated layouts
                    // with the same result post nothing.
                    v.post(PanelUpdate(panelState, 1))
                }
                // This reads the already-updated flag, so a layout that just unstacked the panel
                // while its width changed posts both updates.
                if (!panelState.stacked && right - left != oldRight - oldLeft) {
                    v.post(PanelUpdate(panelState, 2))
                }
                return
            }
            2 -> {
                val layoutManager = target as CarouselLayoutManager
                if ((right - left != oldRight - oldLeft) || (bottom - top != oldBottom - oldTop)) {
                    // Any width or height change posts a task for the layout manager rather than
                    // acting during layout.
                    v.post(TaskRunnable(19, layoutManager))
                }
                return
            }
            3 -> {
                val sheetLayout = target as SheetLayout
                val content = sheetLayout.content
                val activatorView = sheetLayout.anchor
                // The background follows the anchor only while it is visible.
                if ((activatorView.visibility == View.VISIBLE) && sheetLayout.background != null) {
                    val childRect = Rect()
                    activatorView.getDrawingRect(childRect)
                    sheetLayout.background.setBounds(childRect)
                    sheetLayout.background.updateAnchor(activatorView, null)
                }
                val sheetLayoutParams = sheetLayout.frame.layoutParams as FrameLayout.LayoutParams
                // The width and height include the frame's margins on both sides.
                val width = sheetLayoutParams.rightMargin + (right - left) + sheetLayoutParams.leftMargin
                val height = sheetLayoutParams.bottomMargin + (bottom - top) + sheetLayoutParams.topMargin
                // Resizing happens only in mode 1.
                if ((sheetLayout.mode == 1) && (sheetLayout.widthSpec == ViewGroup.LayoutParams.WRAP_CONTENT)) {
                    val layoutParams = content.getLayoutParams() as FrameLayout.LayoutParams
                    // The width is reset only when the measured content width differs from the
                    // margin-inclusive width.
                    val needInvalidate = sheetLayout.widthSpec == ViewGroup.LayoutParams.WRAP_CONTENT && (content.measuredWidth != width)
                    if (needInvalidate) {
                        // Example: width 200, maxWidth 600, measured width 500 and padding 20 give
                        // max(200, min(600, 460)) = 460.
                        layoutParams.width = Math.max(width, Math.min(sheetLayout.maxWidth, sheetLayout.measuredWidth - (sheetLayout.padding * 2)))
                    }
                    var needLayout = needInvalidate
                    // The height only ever grows here; content already at least this tall keeps
                    // its height.
                    if (content.measuredHeight < height) {
                        layoutParams.height = height
                        needLayout = true
                    }
                    if (needLayout) {
                        // Parameters are reassigned only when something changed, because
                        // setLayoutParams requests another layout.
                        content.layoutParams = layoutParams
                    }
                }
                return
            }
            4 -> {
                val coordinator = target as StackHeaderCoordinator
                // All nine bounds values go to the coordinator unchanged.
                StackHeaderCoordinator.a(coordinator, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
                return
            }
            5 -> {
                val mlKitViewPortHolder = target as ViewPortHolder
                // Refresh runs only on a real size change, not on moves.
                if ((right - left != oldRight - oldLeft) || (bottom - top != oldBottom - oldTop)) {
                    mlKitViewPortHolder.refresh()
                    m4_2.a()
                    mlKitViewPortHolder.getViewPort()
                }
                return
            }
            else -> {
                val pipController = target as PipController
                val reactContext = pipController.context
                val pipBuilder = pipController.builder
                val view = pipController.playerView
                // Without a builder nothing is computed or applied.
                if (pipBuilder != null) {
                    val sourceRect = Rect()
                    view.getGlobalVisibleRect(sourceRect)
                    val location = IntArray(2)
                    view.getLocationOnScreen(location)
                    val height = sourceRect.bottom - sourceRect.top
                    // The visible height is kept, but the top moves to the view's on-screen y.
                    // Example: visible top 100 and bottom 400 with screen y 150 give top 150 and
                    // bottom 450; left and right stay from the visible rectangle.
                    sourceRect.top = location[1]
                    sourceRect.bottom = sourceRect.top + height
                    pipBuilder.setSourceRectHint(sourceRect)
                    PipHelper.applyParams(reactContext, pipBuilder.build())
                }
                return
            }
        }
    }
}
