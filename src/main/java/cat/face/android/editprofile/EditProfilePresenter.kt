/*
 * Saves the profile and passes the outcome to the view.
 */
package cat.face.android.editprofile

class EditProfilePresenter(view: EditProfileContract.View) : BaseEditProfilePresenter(view), EditProfileContract.Presenter {

    override fun completeProfileEdit() {
        // Unset name or avatar yields null here, so neither view callback runs.
        saveProfileInfo()?.subscribe({
            (view as EditProfileContract.View).onSaveSuccess(it.name, it.layers, it.bio)

        }, {
            (view as EditProfileContract.View).onSaveFailure()
        })
    }
}
