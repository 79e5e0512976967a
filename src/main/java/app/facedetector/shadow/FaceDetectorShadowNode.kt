package app.facedetector.shadow

import E5.i_2
import E5.j

import android.view.View

import com.facebook.react.uimanager.LayoutShadowNode
import com.facebook.yoga.YogaNodeJNIBase
import com.google.android.gms.internal.mlkit_vision_face_bundled.M_2

/**
 * ShadowNode that reports a fixed measured size to the layout system.
 *
 * The size is taken once from a template view measured without constraints
 * and reused for every later measure call.
 */
class FaceDetectorShadowNode : LayoutShadowNode(), i_2 {
    @JvmField var measuredWidth = 0
    @JvmField var measuredHeight = 0
    @JvmField var measured = false

    init {
        setMeasureFunction(this)
    }

    /**
     * Width, height and their modes are ignored; every call returns the same cached size.
     */
    override fun a(nodeRef: YogaNodeJNIBase?, width: Float, widthMeasureMode: j?, height: Float, heightMeasureMode: j?): Long {
        if (!measured) {
            val templateView = ThemedFaceView(themedContext)
            // Text is hidden so the cached size is that of the view without text.
            templateView.showText = false
            // UNSPECIFIED with size 0 lets the view report its natural size.
            val measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            templateView.measure(measureSpec, measureSpec)
            measuredWidth = templateView.measuredWidth
            measuredHeight = templateView.measuredHeight
            measured = true
        }
        // Both dimensions are returned packed into one Long.
        return M_2.a(measuredWidth, measuredHeight)
    }
}
