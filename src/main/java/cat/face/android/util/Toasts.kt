/*
 * Shows short toasts through the application context, turning an API error into its server
 * description and any other throwable into a generic network-error message.
 */
package cat.face.android.util

import android.widget.Toast
import cat.face.android.FaceCatApp
import cat.face.android.R
import cat.face.android.api.FaceCatApiException

object Toasts {

    /*
     * API
     */

    fun show(t: Throwable) {
        when (t) {
            is FaceCatApiException -> {
                // An API error whose desc is null shows no toast at all.
                t.error.desc?.let {
                    show(it)
                }
            }
            else -> {
                showNetworkError()
            }
        }
    }

    /*
     * Helpers
     */

    fun showNetworkError() {
        show(R.string.network_error)
    }

    fun show(resId: Int) {
        Toast.makeText(FaceCatApp.instance().applicationContext, resId, Toast.LENGTH_SHORT).show()
    }

    fun show(text: String) {
        Toast.makeText(FaceCatApp.instance().applicationContext, text, Toast.LENGTH_SHORT).show()
    }

}
