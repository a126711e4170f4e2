/*
 * Provides a RecyclerView holder that shows one media store entry as a square, center-cropped
 * thumbnail with a pressed ripple. bind records the entry and loads its URI at quarter screen
 * width. The click listener is set once in init and reports whichever entry is bound when it is
 * tapped.
 */
package cat.face.android.picker

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import cat.face.android.R
import cat.face.imageloader.ImageSize
import cat.face.imageloader.SimpleFrescoView
import cat.face.mediastore.MediaStoreEntry
import com.facebook.drawee.drawable.ScalingUtils

class PickerHolder(parent: ViewGroup, val onClick: (MediaStoreEntry?) -> Unit)
    : RecyclerView.ViewHolder(PickerHolderView(parent.context)) {

    private val image = itemView as SimpleFrescoView
    /**
     * This stays null until the first bind, so a tap before binding passes null to onClick.
     */
    private var entry: MediaStoreEntry? = null

    init {
        image.apply {
            setAspectRatio(1f)
            setPlaceholder(ColorDrawable(Color.BLACK))
            setImageOverlayColor(Color.BLACK)
            setImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
            // The entry is read when the tap happens rather than captured here. This way a
            // recycled holder reports the item it currently shows.
            setOnClickListener { onClick(entry) }
        }
    }

    fun bind(entry: MediaStoreEntry) {
        this.entry = entry
        image.load(entry.uri, ImageSize.SCREEN_WIDTH_4)
    }

    class PickerHolderView(context: Context) : SimpleFrescoView(context) {
        init {
            // The !! throws if the ripple drawable cannot be resolved for this context.
            setPressedOverlay(ContextCompat.getDrawable(context, R.drawable.gray_ripple_bounded)!!)
        }
    }
}
