/*
 * A full-screen, swipe-to-dismiss screen that shows one image, read from the "path" entry of its
 * args Bundle. createArgs builds that Bundle. The init block inflates the layout into container
 * and registers a callback that gives the view the decoded width and height when loading succeeds.
 * onCreate then starts the load at screen width.
 */
package cat.face.android.messages.preview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import cat.face.android.R
import cat.face.android.swipe.SwipeToDismissScreen
import cat.face.imageloader.ImageSize
import cat.face.imageloader.LoadCallback
import cat.face.imageloader.SimpleFrescoView
import cat.face.screen.mvp.BaseContract
import com.facebook.imagepipeline.image.ImageInfo

@SuppressLint("ViewConstructor")
class ImageViewScreen(context: Context, args: Bundle) : SwipeToDismissScreen<BaseContract.Presenter>(context, args) {
  private val image: SimpleFrescoView

  companion object {
    /**
     * Build args with this method, because onCreate casts the "path" value to a non-null Uri and
     * throws if it is absent.
     */
    fun createArgs(uri: Uri): Bundle {
      return Bundle().apply { putParcelable("path", uri) }
    }
  }

  init {
    LayoutInflater.from(context)
        .inflate(R.layout.screen_messages_image_view, container, true)

    fitsSystemWindows = false

    image = findViewById(R.id.iv_image)
    image.setImageLoadCallback(object : LoadCallback {
      override fun onSuccess(id: String?, info: ImageInfo?, animatable: Animatable?) {
        if (info != null) {
          image.setImageSize(info.width, info.height)
        }
      }

      override fun onFailure(id: String?, error: Throwable?) {}
    })
  }

  override fun onCreate() {
    image.load(args.getParcelable("path") as Uri, ImageSize.SCREEN_WIDTH)
  }

  override fun isFullScreen() = true
}
