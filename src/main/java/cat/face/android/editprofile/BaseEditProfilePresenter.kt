/*
 * Sends the edited name, avatar and bio to the user API with progress shown on the view's
 * activity. On each success it writes them into the session, refreshes the user cache and maps the
 * reply to the session's current user. Callers set the properties before calling saveProfileInfo.
 */
package cat.face.android.editprofile

import cat.face.android.FaceCatApp
import cat.face.android.api.UserApi
import cat.face.android.model.Ok
import cat.face.android.model.User
import cat.face.android.model.UserInput
import cat.face.android.util.UserCache
import cat.face.core.util2.toActivitySafe
import cat.face.core.util2.wrapProgress
import cat.face.screen.mvp.BaseContract
import io.reactivex.Observable

open class BaseEditProfilePresenter(val view: BaseContract.View<*>) : BaseEditProfileContract.Presenter {

    override var name: String? = null
    override var bio: String? = null
    override var avatar: String? = null

    override fun saveProfileInfo(): Observable<User>? {
        // Returns null without sending anything when name or avatar is unset; bio may be null and
        // is sent as is.
        return name?.let { name ->
            avatar?.let { avatar ->
                val bio = bio

                val request: Observable<Ok> = FaceCatApp.instance().api().requestUI {
                    UserApi().updateUser(UserInput(name, avatar, bio))
                }

                request.wrapProgress(view.context().toActivitySafe()!!).doOnNext {
                    FaceCatApp.instance().session().name = name
                    FaceCatApp.instance().session().avatar = avatar
                    FaceCatApp.instance().session().bio = bio
                    // The cache is cleared first and stored again only when the session has a
                    // token, so with no token it stays empty.
                    UserCache.clear()
                    FaceCatApp.instance().session().token?.let {
                        UserCache.store(it)
                    }
                }.map(UserExtractor)
            }
        }
    }
}
