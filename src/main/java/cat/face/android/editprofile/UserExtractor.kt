/*
 * Ignores the update response and returns the session's current user, which must be non-null.
 */
package cat.face.android.editprofile

import cat.face.android.FaceCatApp
import cat.face.android.model.Ok
import cat.face.android.model.User
import io.reactivex.functions.Function

object UserExtractor : Function<Ok, User> {
    override fun apply(it: Ok): User = FaceCatApp.instance().session().currentUser()!!
}
