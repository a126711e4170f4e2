package cat.face.android.messages

import android.content.Context
import android.support.design.widget.AppBarLayout
import android.util.AttributeSet

/**
 * The messages screen's app bar. Without its header, as in group chats, it takes no room; with it,
 * it collapses by its own height, so that the list then starts right below the toolbar.
 */
class MessagesAppBarLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        AppBarLayout(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, if (childCount == 0) MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY) else heightMeasureSpec)
        if (childCount > 0) getChildAt(0).minimumHeight = getChildAt(0).measuredHeight - measuredHeight
    }
}
