package io.swagger.client.apis

import cat.face.android.model.ProfilesList
import io.swagger.client.infrastructure.ApiClient

class ProfilesApi : ApiClient() {

    /** The avatar stickers and the cats a chat can be posted as. */
    fun profiles(): ProfilesList = request("GET", "/profiles")
}
