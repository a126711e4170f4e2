/*
 * A sign-up step that collects a name, built on the shared page view: init sets the texts,
 * inflates the name input into the container and wires the action button. Unlike the bio page, it
 * refuses blank input.
 */
package cat.face.android.signup

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import cat.face.android.R
import cat.face.android.util.ViewBouncer
import cat.face.core.util.KeyboardUtils
import cat.face.ui.FaceCatEditText

class SignUpNamePage @JvmOverloads constructor(context: Context,
    attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    SignUpPageView(context, attrs, defStyleAttr) {
  private val editText: FaceCatEditText
  var onNameEnterListener: ((name: String) -> Unit)? = null

  init {
    titleView.setText(R.string.signup_name)
    descView.setText(R.string.signup_name_desc)
    actionButton.setText(R.string.signup_next)

    LayoutInflater.from(context).inflate(R.layout.view_name_input, container, true)
    editText = findViewById<FaceCatEditText>(R.id.et_input)

    setOnButtonClickInternal {
      // Empty or whitespace-only text, e.g. "  ", bounces the field, skips the listener and
      // returns false. Otherwise the listener gets the untrimmed text and true is returned.
      if (editText.text.isNullOrBlank()) {
        ViewBouncer.bounceView(editText)
        false
      } else {
        onNameEnterListener?.invoke(editText.text.toString())
        true
      }
    }
  }

  fun openKeyboard() {
    KeyboardUtils.showKeyboard(editText)
    editText.setSelection(editText.length())
  }

  fun hideKeyboard() {
    KeyboardUtils.hideKeyboard(editText)
  }

  fun bindName(name: String?) {
    editText.setText(name)
  }
}
