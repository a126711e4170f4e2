/*
 * Wraps the input method and clipboard system services for one-line calls. The context form of
 * hideKeyboard finds a view in the activity and hands it to the view form, which closes the
 * keyboard for that view's window.
 */
package cat.face.core.util

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import cat.face.core.util2.toActivitySafe

object KeyboardUtils {

    fun showKeyboard(view: View) {
        // showSoftInput acts on the view the input method serves, and that view needs focus.
        view.requestFocus()
        inputMethodManager(view.context).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboard(view: View) {
        inputMethodManager(view.context).hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Hides the keyboard from the focused view of the context's activity; does nothing without one.
     */
    fun hideKeyboard(context: Context) {
        val activity: Activity = context.toActivitySafe() ?: return
        // With nothing focused, the decor view still carries the window token that the hide call
        // needs.
        val view = activity.currentFocus ?: activity.window?.decorView ?: return
        hideKeyboard(view)
    }

    fun copy(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied text also serves as the clip's label.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
    }

    private fun inputMethodManager(context: Context) =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}
