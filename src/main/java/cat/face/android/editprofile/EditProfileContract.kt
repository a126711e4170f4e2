/*
 * Extends the base edit contract with a view told of save success or failure and a save trigger.
 */
package cat.face.android.editprofile

import cat.face.screen.mvp.BaseContract

interface EditProfileContract {

    interface View : BaseContract.View<Presenter> {
        fun onSaveSuccess(name: String, layers: String, bio: String?)
        fun onSaveFailure()
    }

    interface Presenter : BaseEditProfileContract.Presenter {
        fun completeProfileEdit()
    }

}
