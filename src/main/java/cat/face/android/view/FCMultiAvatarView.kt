package cat.face.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import cat.face.android.messenger.model.ImUser
import cat.face.android.util.avatar
import cat.face.imageloader.ImageSize
import cat.face.imageloader.SimpleFrescoView

/**
 * Up to three overlapping avatars, the first one on top; a null user hides its place.
 */
class FCMultiAvatarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val size = ImageSize.SIZE_36DP
    private val views = List(3) { SimpleFrescoView(context) }

    init {
        // Added last to first, so the first avatar draws over the others.
        for (i in 2 downTo 0) {
            addView(views[i], LayoutParams(size.pixelsSize, size.pixelsSize).apply { leftMargin = i * size.pixelsSize * 2 / 3 })
        }
    }

    fun setAvatars(first: ImUser?, second: ImUser?, third: ImUser?) {
        listOf(first, second, third).forEachIndexed { i, user ->
            views[i].visibility = if (user == null) View.GONE else View.VISIBLE
            user?.let { views[i].load(it.avatar(size), size) }
        }
    }
}
