/*
 * Reads and changes users: the signed-in user at /user and others by id. Every write replies with
 * an Ok.
 */
package cat.face.android.api

import cat.face.android.model.Ok
import cat.face.android.model.User
import cat.face.android.model.UserInput
import io.swagger.client.infrastructure.ApiClient

class UserApi : ApiClient() {

    fun currentUser(): User = request("GET", "/user")

    fun updateUser(input: UserInput): Ok = request("POST", "/user", body = input)

    fun getUser(userId: Long): User = request("GET", "/user/$userId")

    /** Registers the device's push token for the current user. */
    fun setPushToken(token: String): Ok = request("POST", "/user/push_token", mapOf("token" to token))

    /**
     * One endpoint for both directions: the ban flag goes as true or false in the query.
     */
    fun banUser(userId: Long, ban: Boolean): Ok = request("POST", "/user/$userId/ban", mapOf("ban" to ban))
}
