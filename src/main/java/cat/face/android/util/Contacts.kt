package cat.face.android.util

import android.Manifest
import cat.face.android.FaceCatApp
import cat.face.android.api.ContactApi
import cat.face.android.model.ContactsInput
import cat.face.android.model.Ok
import cat.face.contacts.ContactsProvider
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

object Contacts {

    /** How the account signed in; ACCOUNT_KIT also stands for the phone book. */
    enum class LoginType { FACEBOOK, VK, ACCOUNT_KIT, ANON }

    /**
     * Sends the phone book (ACCOUNT_KIT, when READ_CONTACTS is granted) or the Facebook/VK account
     * to the server; a sent phone book marks the contacts imported.
     */
    fun importContacts(rxPermissions: RxPermissions, loginType: LoginType, id: String, token: String): Observable<Ok> {
        val app = FaceCatApp.instance()
        return when (loginType) {
            LoginType.FACEBOOK, LoginType.VK -> app.api().request {
                ContactApi().importContacts(ContactsInput(loginType.name.lowercase(), id, token))
            }
            else -> {
                if (!rxPermissions.isGranted(Manifest.permission.READ_CONTACTS)) {
                    return Observable.error(SecurityException("No contacts permission"))
                }
                ContactsProvider.loadContacts(app).flatMap { contacts ->
                    app.api().request {
                        ContactApi().importContacts(ContactsInput("phone", phones = contacts.flatMap { it.phones.map(Long::toString) }))
                    }
                }.doOnNext { app.authManager().setContactsImported() }
            }
        }.subscribeOn(Schedulers.io())
    }
}
