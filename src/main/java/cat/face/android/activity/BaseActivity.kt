/*
 * Base activity that exposes app-wide API and auth objects, hides the keyboard on back, and
 * cancels Rx subscriptions registered through addToDisposableBag when destroyed.
 */
package cat.face.android.activity

import android.support.v7.app.AppCompatActivity
import cat.face.android.FaceCatApp
import cat.face.android.api.FaceCatApi
import cat.face.android.mapping.AuthManager
import cat.face.core.util.KeyboardUtils
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

open class BaseActivity : AppCompatActivity() {

  val api: FaceCatApi = FaceCatApp.instance().api()
  val auth: AuthManager = FaceCatApp.instance().authManager()
  private val compositeDisposable = CompositeDisposable()

  override fun onDestroy() {
    // Once disposed, the composite immediately disposes anything added later, so late
    // subscriptions cannot outlive the activity.
    compositeDisposable.dispose()
    super.onDestroy()
  }

  override fun onBackPressed() {
    KeyboardUtils.hideKeyboard(this)
    super.onBackPressed()
  }

  /**
   * Returns the receiver so registration can be chained at the end of a subscribe call.
   */
  fun Disposable.addToDisposableBag(): Disposable {
    compositeDisposable.add(this)
    return this
  }
}
