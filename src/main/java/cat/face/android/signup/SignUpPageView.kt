package cat.face.android.signup

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import cat.face.android.R

/**
 * A sign-up step: title, description, the page's own views in [container] and the action button.
 * A click goes to the page's internal handler first; the host's listener runs when there is none
 * or it returns true.
 */
open class SignUpPageView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    protected val titleView: TextView
    protected val descView: TextView
    protected val container: FrameLayout
    protected val actionButton: Button

    private var onButtonClickInternal: (() -> Boolean)? = null
    private var onButtonClickListener: (() -> Unit)? = null

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_signup_page, this, true)
        titleView = findViewById(R.id.signup_title)
        descView = findViewById(R.id.signup_desc)
        container = findViewById(R.id.signup_container)
        actionButton = findViewById(R.id.signup_action)
        actionButton.setOnClickListener {
            if (onButtonClickInternal?.invoke() != false) onButtonClickListener?.invoke()
        }
    }

    protected fun setOnButtonClickInternal(handler: () -> Boolean) {
        onButtonClickInternal = handler
    }

    fun setOnButtonClickListener(listener: () -> Unit) {
        onButtonClickListener = listener
    }

    protected fun createLayoutParams(width: Int, height: Int, topMargin: Int): FrameLayout.LayoutParams =
        FrameLayout.LayoutParams(width, height).also {
            it.topMargin = topMargin
            it.gravity = android.view.Gravity.CENTER_HORIZONTAL
        }
}
