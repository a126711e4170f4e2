/*
 * Shows a full-screen, swipe-to-dismiss preview of a picked image whose uri, camera flag and mode
 * come from a Bundle built by createArgs. The constructor inflates the layout and attaches a load
 * callback that sizes the view to the decoded image. onCreate then reads the arguments, starts the
 * load and wires the send button to pass the image's file to setResult and dismiss. When the
 * screen is dismissed by hand and the image came from the camera, the file behind the uri is
 * deleted on a background pool.
 */
package cat.face.android.picker.preview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import cat.face.android.FaceCatFileProvider
import cat.face.android.R
import cat.face.android.swipe.SwipeToDismissScreen
import cat.face.android.util.ThreadPools
import cat.face.core.files.FileUtils
import cat.face.core.util2.setOnTimeoutClickListener
import cat.face.imageloader.ImageSize
import cat.face.imageloader.LoadCallback
import cat.face.imageloader.SimpleFrescoView
import cat.face.screen.mvp.BaseContract
import com.facebook.imagepipeline.image.ImageInfo
import java.io.File

@SuppressLint("ViewConstructor")
class PickerPreviewScreen(context: Context, args: Bundle) :
    SwipeToDismissScreen<BaseContract.Presenter>(context, args) {

    private val image: SimpleFrescoView
    /**
     * Set in onCreate and read again in onDismiss, so both must stay fields rather than locals.
     */
    private var fromCamera: Boolean = false
    private var uri: Uri? = null

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.screen_picker_preview, container, true)
        setFitsSystemWindows(false)
        image = findViewById(R.id.iv_image)
        // On success the view takes the decoded width and height so its aspect follows the image;
        // load failures leave the view unchanged.
        image.setImageLoadCallback(object : LoadCallback {
            override fun onSuccess(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                imageInfo?.let {
                    image.setImageSize(it.width, it.height)
                }
            }

            override fun onFailure(id: String?, throwable: Throwable?) = Unit
        })
    }

    override fun onCreate() {
        fromCamera = args.getBoolean(ARG_FROM_CAMERA)
        uri = args.getParcelable(ARG_PATH)
        // With no uri in the arguments nothing is loaded and the send button gets no listener.
        uri?.let { uri ->
            image.load(uri, ImageSize.SCREEN_WIDTH)
            val doneButton = findViewById<ImageView>(R.id.iv_send)
            // Only mode 1 swaps in the done icon; any other value keeps the icon from the layout.
            if (args.getInt(ARG_MODE) == 1) {
                doneButton.setImageResource(R.drawable.ic_done_28)
            }
            doneButton.setOnTimeoutClickListener {
                // The uri must resolve to a real path, or the !! throws here.
                setResult(File(FaceCatFileProvider.tryToGetRealPathFromUri(uri)!!))
                dismiss()
            }
        }
    }

    override fun onDismiss(byHand: Boolean) {
        super.onDismiss(byHand)
        // Deletion runs off the main thread, and any exception from resolving or deleting is
        // swallowed.
        if (byHand && fromCamera) {
            ThreadPools.computation.submit(Runnable {
                try {
                    uri?.let {
                        FileUtils.deleteFile(File(FaceCatFileProvider.tryToGetRealPathFromUri(it)!!))
                    }
                } catch (e: Exception) {
                    // failing to remove the camera photo is ignored
                }
            })
        }
    }

    override fun isFullScreen(): Boolean {
        return true
    }

    companion object {
        private const val ARG_FROM_CAMERA = "from_camera"
        private const val ARG_MODE = "mode"
        private const val ARG_PATH = "path"

        /**
         * The keys written here are the ones onCreate reads, so both sides must change together.
         */
        fun createArgs(uri: Uri, fromCamera: Boolean, mode: Int) = Bundle().apply {
            putParcelable(ARG_PATH, uri)
            putBoolean(ARG_FROM_CAMERA, fromCamera)
            putInt(ARG_MODE, mode)
        }
    }
}
