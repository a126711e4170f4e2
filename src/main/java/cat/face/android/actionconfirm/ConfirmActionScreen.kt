/*
 * Shows a confirmation screen that is dismissed by swiping down. Its icon, title, optional message
 * and button label come from the Bundle that createArgs builds. The init block inflates the
 * layout, looks up the views and calls bindContent last. Tapping the click handler closes the
 * screen without setting a result. Tapping confirm sets result 123 and then closes.
 */
package cat.face.android.actionconfirm

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.support.v4.widget.NestedScrollView
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cat.face.android.R
import cat.face.android.swipe.SwipeToDismissScreen
import cat.face.core.util2.setOnTimeoutClickListener
import cat.face.screen.mvp.BaseContract

@SuppressLint("ViewConstructor")
class ConfirmActionScreen(
        context: Context,
        args: Bundle) : SwipeToDismissScreen<BaseContract.Presenter>(context, args) {

    companion object {
        /**
         * These keys must match the ones read in bindContent. A null message stores no key at all,
         * and bindContent then hides the message view.
         */
        fun createArgs(iconResId: Int, titleText: String, messageText: String?, buttonText: String): Bundle =
                Bundle().apply {
                    putInt("icon_res_id", iconResId)
                    putString("title_text", titleText)
                    if (messageText != null) putString("message_text", messageText)
                    putString("button_text", buttonText)
                }
    }

    override fun bindContent() {
        // args is asserted non-null here, so a screen created without arguments throws at this
        // line.
        iconView.setImageResource(args!!.getInt("icon_res_id"))
        titleView.text = args?.getString("title_text")
        args?.getString("message_text")?.let { messageView.text = it } ?: run { messageView.visibility = View.GONE }
        confirmButton.text = args?.getString("button_text")
    }

    override fun isLightStatusBar(): Boolean = true
    override fun isTransparentStatusBar(): Boolean = false

    private val scrollView: NestedScrollView
    private val iconView: ImageView
    private val titleView: TextView
    private val messageView: TextView
    private val confirmButton: TextView

    init {
        backgroundView.setBackgroundResource(R.drawable.bg_chat_info_screen)
        LayoutInflater.from(context).inflate(R.layout.screen_action_confirm, container, true)
        allowDirection = DIR_DOWN
        findViewById<View>(R.id.click_handler).setOnTimeoutClickListener { close() }
        this.scrollView = findViewById(R.id.scroll_view)
        // Swipe-to-dismiss is only enabled while the content is scrolled to the top
        scrollView.setOnScrollChangeListener { view: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
            isEnabled = scrollY == 0
        }
        iconView = findViewById(R.id.iv_icon)
        titleView = findViewById(R.id.tv_title)
        messageView = findViewById(R.id.tv_message)
        confirmButton = findViewById(R.id.tv_confirm)
        confirmButton.setOnTimeoutClickListener { setResult(123); close() }
        // This call has to come after every view field is assigned, because bindContent reads
        // them; calling it earlier would touch uninitialized properties.
        bindContent()
    }
}
