package cat.face.android.util

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.support.v4.app.FragmentActivity
import cat.face.android.FaceCatApp
import cat.face.android.api.AuthApi
import cat.face.android.model.UserInput
import cat.face.android.fblogin.FBLoginCallback
import cat.face.android.fblogin.FBLoginManager
import cat.face.server.StandInServer
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.internal.CallbackManagerImpl
import com.facebook.internal.FacebookInitProvider
import com.facebook.login.DefaultAudience
import com.facebook.login.LoginBehavior
import com.facebook.login.LoginResult
import com.tbruyelle.rxpermissions2.RxPermissions
import io.swagger.client.infrastructure.Misc
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactsImportTest {

    /** The phone book: two people with one number each. */
    class PhoneBook : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply {
                if (uri == ContactsContract.CommonDataKinds.Phone.CONTENT_URI) {
                    addRow(arrayOf<Any>(1L, "+1 650-253-0000"))
                    addRow(arrayOf<Any>(2L, "+44 20 7946 0000"))
                } else {
                    addRow(arrayOf<Any>(1L, "Ann"))
                    addRow(arrayOf<Any>(2L, "Bob"))
                }
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private lateinit var server: StandInServer
    private lateinit var token: String

    @Before
    fun signIn() {
        server = StandInServer.start()
        System.setProperty(Misc.BASE_PATH_PROPERTY, server.url)
        token = AuthApi().signUp(UserInput("Ann", "layers")).token
        FaceCatApp.instance().api().setAccessToken(token)
    }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty(Misc.BASE_PATH_PROPERTY)
    }

    @Test
    fun phoneBookImportReachesTheServer() {
        Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
        shadowOf(FaceCatApp.instance()).grantPermissions(Manifest.permission.READ_CONTACTS)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

        Contacts.importContacts(RxPermissions(activity), Contacts.LoginType.ACCOUNT_KIT, "", "").blockingFirst()

        assertEquals(setOf("16502530000", "442079460000"), server.importedContacts(token))
        assertTrue(FaceCatApp.instance().authManager().contactsImported())
    }

    @Test
    fun facebookLoginResultImportsAndSavesTheCredentials() {
        // Android starts the SDK through its provider; Robolectric doesn't
        Robolectric.setupContentProvider(FacebookInitProvider::class.java)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val manager = FBLoginManager.createFrom(activity)!!
        val auth = FaceCatApp.instance().authManager()
        manager.login(object : FBLoginCallback {
            override fun onResult(result: LoginResult) {
                val id = result.accessToken.userId
                Contacts.importContacts(RxPermissions(activity), Contacts.LoginType.FACEBOOK, id, result.accessToken.token).blockingFirst()
                auth.saveFacebookCredentials(id, result.accessToken.token)
            }
            override fun onCancel() {}
            override fun onError(e: FacebookException) {}
        })

        // What the SDK's login activity hands back: its request and the account's token
        val appId = FacebookSdk.getApplicationId()
        val requestClass = Class.forName("com.facebook.login.LoginClient\$Request")
        val request = requestClass.declaredConstructors.single { it.parameterCount == 6 }
            .apply { isAccessible = true }
            .newInstance(LoginBehavior.NATIVE_WITH_FALLBACK, setOf("email"), DefaultAudience.FRIENDS, "rerequest", appId, "auth")
        val fbToken = AccessToken("fb-token", appId, "42", listOf("email"), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null)
        val result = Class.forName("com.facebook.login.LoginClient\$Result").getDeclaredMethod("createTokenResult", requestClass, AccessToken::class.java)
            .apply { isAccessible = true }
            .invoke(null, request, fbToken) as Parcelable
        manager.onActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_OK,
            Intent().putExtra("com.facebook.LoginFragment:Result", result))

        assertTrue(auth.facebookImported())
        assertTrue("facebook" in server.importedContacts(token))
    }
}
