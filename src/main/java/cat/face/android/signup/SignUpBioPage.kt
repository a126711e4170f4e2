/*
 * A sign-up step that collects a free-text bio. Its init sets the shared page's title, description
 * and button text, inflates the bio input into the base container, and wires the action button to
 * report what was typed. The host drives the keyboard and can prefill the field with bindBio.
 */
package cat.face.android.signup

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import cat.face.android.R
import cat.face.core.util.KeyboardUtils
import cat.face.ui.FaceCatEditText

class SignUpBioPage @JvmOverloads constructor(context: Context,
    attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    SignUpPageView(context, attrs, defStyleAttr) {
  private val editText: FaceCatEditText
  var onBioEnterListener: ((bio: String?) -> Unit)? = null

  init {
    titleView.setText(R.string.signup_bio)
    descView.setText(R.string.signup_bio_desc)
    actionButton.setText(R.string.signup_done)
    LayoutInflater.from(context).inflate(R.layout.view_bio_input, container, true)
    editText = findViewById<FaceCatEditText>(R.id.et_input)

    setOnButtonClickInternal {
      // There is no blank check here, so empty text is passed on as well, and the lambda always
      // returns true.
      onBioEnterListener?.invoke(editText.text.toString())
      return@setOnButtonClickInternal true
    }
  }

  fun openKeyboard() {
    KeyboardUtils.showKeyboard(editText)
    // Puts the cursor after any text prefilled by bindBio.
    editText.setSelection(editText.length())
  }

  fun hideKeyboard() {
    KeyboardUtils.hideKeyboard(editText)
  }

  fun bindBio(bio: String?) {
    editText.setText(bio)
  }
}
