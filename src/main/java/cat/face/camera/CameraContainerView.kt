package cat.face.camera

import android.content.Context
import android.view.TextureView
import android.view.View
import android.view.ViewGroup

/**
 * CameraContainerView is a ViewGroup that contains exactly one child view, the camera preview.
 * It centers the view in the available space, scaled to the camera preview's aspect ratio.
 * It maps coordinates on itself to the coordinates within its child view.
 */
class CameraContainerView(context: Context, cameraPreview: TextureView, private val delegate: Delegate) : ViewGroup(context) {
    interface Delegate {
        fun getDisplayOrientation(): Int

        fun getCameraPreviewWidth(): Int

        fun getCameraPreviewHeight(): Int

        fun isCameraPreviewAvailable(): Boolean

        fun isCropCenterPreview(): Boolean
    }

    init {
        addView(cameraPreview)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (childCount > 0) {
            val thisWidth = r - l
            val thisHeight = b - t

            val cameraPreviewWidth: Int
            val cameraPreviewHeight: Int
            if (delegate.isCameraPreviewAvailable()) {
                // At 90 or 270 degrees the preview frame is rotated on screen, so its width and
                // height are swapped before fitting.
                if (delegate.getDisplayOrientation() == 90 || delegate.getDisplayOrientation() == 270) {
                    cameraPreviewWidth = delegate.getCameraPreviewHeight()
                    cameraPreviewHeight = delegate.getCameraPreviewWidth()
                } else {
                    cameraPreviewWidth = delegate.getCameraPreviewWidth()
                    cameraPreviewHeight = delegate.getCameraPreviewHeight()
                }
            } else {
                // With no preview yet, the view's own size is used, so the scale is 1 and the
                // child fills this view.
                cameraPreviewWidth = thisWidth
                cameraPreviewHeight = thisHeight
            }
            val scale: Float
            // Crop-center takes the larger ratio so the preview covers the view and overflows it.
            // Otherwise the smaller ratio fits it inside with bars. For a 1080x1920 view and a
            // 480x640 preview, the ratios are 2.25 and 3.0. Crop gives 1440x1920 at left -180. Fit
            // gives 1080x1440 at top 240.
            if (delegate.isCropCenterPreview()) {
                scale = Math.max(thisWidth.toFloat() / cameraPreviewWidth.toFloat(), thisHeight.toFloat() / cameraPreviewHeight)
            } else {
                scale = Math.min(thisWidth.toFloat() / cameraPreviewWidth.toFloat(), thisHeight.toFloat() / cameraPreviewHeight)
            }
            val childView = getChildAt(0)
            // Halves are truncated to Int, so the laid-out size is even and can be one pixel under
            // the exact scaled size.
            val cameraPreviewDrawnWidthHalf = (cameraPreviewWidth.toFloat() * scale / 2).toInt()
            val cameraPreviewDrawnHeightHalf = (cameraPreviewHeight.toFloat() * scale / 2).toInt()
            childView.layout(thisWidth / 2 - cameraPreviewDrawnWidthHalf, thisHeight / 2 - cameraPreviewDrawnHeightHalf,
                thisWidth / 2 + cameraPreviewDrawnWidthHalf, thisHeight / 2 + cameraPreviewDrawnHeightHalf)
        }
    }

    /**
     * Convert an x coordinate on this view to the x coordinate in the child view.
     */
    fun mapX(x: Int): Int {
        var x = x
        if (childCount > 0) {
            val childView = getChildAt(0)
            // In crop mode the child's left can be negative, so the mapped x is larger than the
            // input.
            x -= childView.left
        }
        return x
    }

    /**
     * Convert a y coordinate on this view to the y coordinate in the child view.
     */
    fun mapY(y: Int): Int {
        var y = y
        if (childCount > 0) {
            val childView = getChildAt(0)
            y -= childView.top
        }
        return y
    }


    /**
     * Width of the laid-out child view, or of this view when it has no child.
     */
    fun previewMeasuredWidth(): Int {
        if (childCount > 0) {
            val childView = getChildAt(0)
            // This reads the child's layout bounds, so it is only meaningful after onLayout has
            // run.
            return childView.right - childView.left
        } else {
            return measuredWidth
        }
    }

    /**
     * Height of the laid-out child view, or of this view when it has no child.
     */
    fun previewMeasuredHeight(): Int {
        if (childCount > 0) {
            val childView = getChildAt(0)
            return childView.bottom - childView.top
        } else {
            return measuredHeight
        }
    }
}
