package cat.face.android.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText

/**
 * An EditText that also hands its touches to a target view (the pager behind it, so a swipe over
 * the text swipes the pages) and reports the back key while the keyboard is up.
 */
class TouchProxyEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        EditText(context, attrs) {

    private var touchTarget: View? = null
    private var onBackPressed: (() -> Unit)? = null

    fun setTouchTargetView(view: View) {
        touchTarget = view
    }

    fun setOnBackPressed(listener: () -> Unit) {
        onBackPressed = listener
    }

    override fun setTextSize(size: Float) = setTextSize(TypedValue.COMPLEX_UNIT_SP, size)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        touchTarget?.let {
            val copy = MotionEvent.obtain(event)
            copy.offsetLocation(left.toFloat() - it.left, top.toFloat() - it.top)
            it.dispatchTouchEvent(copy)
            copy.recycle()
        }
        return super.onTouchEvent(event)
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && onBackPressed != null) {
            onBackPressed!!.invoke()
            return true
        }
        return super.onKeyPreIme(keyCode, event)
    }
}
