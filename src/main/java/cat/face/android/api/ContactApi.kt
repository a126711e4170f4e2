/*
 * Uploads the contacts as a request body in one POST; the reply is an Ok.
 */
package cat.face.android.api

import cat.face.android.model.ContactsInput
import cat.face.android.model.Ok
import io.swagger.client.infrastructure.ApiClient

class ContactApi : ApiClient() {

    fun importContacts(input: ContactsInput): Ok = request("POST", "/contacts", body = input)
}
