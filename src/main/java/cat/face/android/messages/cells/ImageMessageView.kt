/*
 * A message cell whose content is a rounded image view. onMessageUpdated stores the photo's
 * dimensions and starts loading its uri. updateContentBounds passes those dimensions to the view
 * and measures it within maxWidth. onLayout places the view at contentLeftMargin and
 * getContentTopMargin(). Tapping the image hands the photo uri to imageOpener, but only after the
 * image has loaded.
 */
package cat.face.android.messages.cells

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.AttributeSet
import cat.face.core.util.DimensUtil
import cat.face.imageloader.ImageSize
import cat.face.imageloader.SimpleFrescoView
import cat.face.ui.FaceCatColors

class ImageMessageView(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : BaseMessageView<SimpleFrescoView>(context, attrs, defStyleAttr) {
  private var imageView: SimpleFrescoView? = null
  /**
   * These stay 0 until onMessageUpdated runs, so updateContentBounds must run after it to use the
   * photo's real size.
   */
  private var photoHeight: Int = 0
  private var photoWidth: Int = 0

  companion object {
    private val verticalMarginEdge = DimensUtil.dp(10)
    private val verticalMarginName = DimensUtil.dp(6)
  }

  override fun createContent(): SimpleFrescoView {
    imageView = SimpleFrescoView(context)
        .apply {
          setCornersRadius(DimensUtil.dp(8))
          setPlaceholder(ColorDrawable(FaceCatColors.placeholder))
          setOnClickListener {
            imageView?.let {
              if (it.imageLoaded) {
                openImage()
              }
            }
          }
        }
    addView(imageView)

    return imageView!!
  }

  override fun getContentTopEdgeMargin(): Int {
    return verticalMarginEdge
  }

  override fun getContentTopNameMargin(): Int {
    return verticalMarginName
  }

  override fun getContentBottomMargin(): Int {
    return verticalMarginEdge
  }

  override fun onMessageUpdated() {
    super.onMessageUpdated()

    // Every message bound here must carry a photo with a uri, since each !! throws if any of them
    // is null.
    photoHeight = message!!.photo!!.height()
    photoWidth = message!!.photo!!.width()

    imageView!!.load(message!!.photo!!.uri()!!, ImageSize.SCREEN_WIDTH_3)
  }

  override fun getMeasuredContentHeight(): Int {
    return imageView!!.measuredHeight
  }

  override fun updateContentBounds(maxWidth: Int) {
    imageView!!.setImageSize(photoWidth, photoHeight)
    // Using AT_MOST on both axes caps the measured width and height at maxWidth, so the image fits
    // inside a square of that side.
    contentView!!.measure(
        MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
        MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST)
    )
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    super.onLayout(changed, l, t, r, b)
    contentView!!.layout(
        contentLeftMargin,
        getContentTopMargin(),
        contentLeftMargin + contentView!!.measuredWidth,
        getContentTopMargin() + contentView!!.measuredHeight
    )
  }

  private fun openImage() {
    message?.photo?.uri()?.let {
      imageOpener?.openImage(it)
    }
  }

  interface ImageOpener {
    fun openImage(path: Uri)
  }
}
