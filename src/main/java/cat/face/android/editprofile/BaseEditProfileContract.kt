/*
 * Declares a presenter holding editable name, bio and avatar, plus a save call emitting the
 * resulting user.
 */
package cat.face.android.editprofile

import cat.face.android.model.User
import cat.face.screen.mvp.BaseContract
import io.reactivex.Observable

interface BaseEditProfileContract {

    interface Presenter : BaseContract.Presenter {

        var name: String?
        var bio: String?
        var avatar: String?

        fun saveProfileInfo(): Observable<User>?

    }

}
