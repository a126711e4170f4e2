package cat.face.android.signup

import cat.face.android.FaceCatApp
import cat.face.android.api.AuthApi
import cat.face.android.editprofile.BaseEditProfilePresenter
import cat.face.android.model.UserInput
import cat.face.android.push.PushTokenSender
import cat.face.android.util.Contacts
import cat.face.core.util2.wrapProgress

class SignUpPresenter(view: SignUpContract.View) : BaseEditProfilePresenter(view), SignUpContract.Presenter {

    /**
     * Creates the account with the name, avatar and bio entered on the pages and keeps its token;
     * without a name or an avatar nothing is sent.
     */
    override fun completeSignUp() {
        val name = name ?: return
        val avatar = avatar ?: return
        val app = FaceCatApp.instance()
        app.api().requestUI { AuthApi().signUp(UserInput(name, avatar, bio)) }
            .wrapProgress(view.context(), cancelable = false)
            .subscribe({
                app.authManager().signIn(it, Contacts.LoginType.ANON)
                app.api().setAccessToken(it.token)
                PushTokenSender.sendKept()
                app.messenger().start()
                (view as SignUpContract.View).onSignUpSuccess()
            }, {
                (view as SignUpContract.View).onSignUpFailure()
            })
    }
}
