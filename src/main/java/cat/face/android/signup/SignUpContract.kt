/*
 * Pairs a sign-up view that is told of success or failure with a presenter that extends the
 * edit-profile presenter by completeSignUp.
 */
package cat.face.android.signup

import cat.face.android.editprofile.BaseEditProfileContract
import cat.face.screen.mvp.BaseContract

interface SignUpContract {
  interface View : BaseContract.View<SignUpContract.Presenter> {
    fun onSignUpSuccess()
    fun onSignUpFailure()
  }

  interface Presenter : BaseEditProfileContract.Presenter {
    fun completeSignUp()
  }
}
