package cat.face.android.util

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.telephony.TelephonyManager
import android.support.v4.app.FragmentActivity
import cat.face.android.FaceCatApp
import cat.face.android.api.AuthApi
import cat.face.android.model.UserInput
import cat.face.android.waitFor
import cat.face.android.R
import cat.face.android.StandInServerRule
import cat.face.android.activity.MainActivity
import cat.face.android.feed.FeedAdView
import cat.face.android.findAll
import cat.face.android.model.AuthToken
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookSdk
import com.facebook.internal.FacebookInitProvider
import com.facebook.login.DefaultAudience
import com.facebook.login.LoginBehavior
import com.tbruyelle.rxpermissions2.RxPermissions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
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
        /**
         * Every query returns two rows of two values each, in the order of the projection's
         * columns, so it serves only projections of exactly two columns: id and number for phone
         * queries, id and name for anything else.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply {
                // Phone queries get the numbers, and other queries get the names, which pair with
                // the numbers through the shared ids 1 and 2.
                if (uri == ContactsContract.CommonDataKinds.Phone.CONTENT_URI) {
                    addRow(arrayOf<Any>(1L, "+1 650-253-0000"))
                    // In national format, read in the SIM's country
                    addRow(arrayOf<Any>(2L, "020 7946 0000"))
                } else {
                    addRow(arrayOf<Any>(1L, "Ann"))
                    addRow(arrayOf<Any>(2L, "Bob"))
                }
            }
        /**
         * Type lookups and writes do nothing and return null or zero.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @get:Rule
    val standIn = StandInServerRule()
    private val server get() = standIn.server
    /**
     * The signed-up user's token, which the server uses as the key for that user's imported
     * contacts.
     */
    private lateinit var auth: AuthToken

    @Before
    fun signIn() {
        // Runs before each test, so every import has a signed-in user.
        auth = AuthApi().signUp(UserInput("Ann", "layers"))
        FaceCatApp.instance().api().setAccessToken(auth.token)
    }

    @Test
    fun phoneBookImportReachesTheServer() {
        // Registers PhoneBook under the contacts authority, so ContactsContract queries reach it.
        Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
        shadowOf(FaceCatApp.instance()).grantPermissions(Manifest.permission.READ_CONTACTS)
        // The SIM's country decides how a national number is read. The test expects 020 7946 0000
        // to reach the server as 442079460000, with the leading zero replaced by the country code
        // 44, while +1 650-253-0000 keeps its own code and becomes 16502530000.
        shadowOf(FaceCatApp.instance().getSystemService(TelephonyManager::class.java)).setSimCountryIso("gb")
        // A bare FragmentActivity hosts RxPermissions, and READ_CONTACTS is already granted above.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

        // Off the main thread, where a device refuses network calls
        val onMain = Contacts.importContacts(RxPermissions(activity), Contacts.LoginType.ACCOUNT_KIT, "", "")
            .map { Looper.getMainLooper().isCurrentThread }.blockingFirst()
        // The map records whether the import's result arrives on the main thread, and
        // blockingFirst waits for that first result.
        assertFalse(onMain)

        // Both numbers arrive as digits only, with no plus sign, spaces or dashes.
        assertEquals(setOf("16502530000", "442079460000"), server.importedContacts(auth.token))
        // The auth manager records that the phone book has been imported.
        assertTrue(FaceCatApp.instance().authManager().contactsImported())
    }

    @Test
    fun facebookLoginFromTheFeedBannerSavesTheCredentialsAndHidesIt() {
        // Android starts the SDK through its provider; Robolectric doesn't
        Robolectric.setupContentProvider(FacebookInitProvider::class.java)
        val app = FaceCatApp.instance()
        // Signs the user in through the auth manager as an account-kit login, so the activity
        // below starts signed in.
        app.authManager().signIn(auth, Contacts.LoginType.ACCOUNT_KIT)
        // Granted and on, so the banners before Facebook's stay away
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The lambda is read again on each call so that the waits see the current rows, and only
        // banners whose message is the Facebook string count.
        val banners = { activity.window.decorView.findAll(FeedAdView::class.java).filter { it.message.text == app.getString(R.string.feed_ad_facebook) } }
        waitFor { banners().isNotEmpty() }
        // The banner's button starts the SDK's login activity for a result, which is taken below
        // as the next activity started for a result.
        banners().single().primaryButton.performClick()

        // What the SDK's login activity hands back: its request and the account's token
        val appId = FacebookSdk.getApplicationId()
        val requestClass = Class.forName("com.facebook.login.LoginClient\$Request")
        // The Request constructor is not public, so the one that takes six arguments is chosen and
        // made accessible.
        val request = requestClass.declaredConstructors.single { it.parameterCount == 6 }
            .apply { isAccessible = true }
            .newInstance(LoginBehavior.NATIVE_WITH_FALLBACK, setOf("email"), DefaultAudience.FRIENDS, "rerequest", appId, "auth")
        // A token for this app's id with the email permission, where 42 is the user id argument.
        val fbToken = AccessToken("fb-token", appId, "42", listOf("email"), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null)
        // createTokenResult is a static factory that is not public, so it is called through
        // reflection with no receiver.
        val result = Class.forName("com.facebook.login.LoginClient\$Result").getDeclaredMethod("createTokenResult", requestClass, AccessToken::class.java)
            .apply { isAccessible = true }
            .invoke(null, request, fbToken) as Parcelable
        // The result goes back to the activity for the same intent the banner started, under the
        // SDK's login-fragment result key.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("com.facebook.LoginFragment:Result", result))
        // Once the login has been handled, the Facebook banner leaves the feed.
        waitFor { banners().isEmpty() }

        assertTrue(banners().isEmpty())
        assertTrue(app.authManager().facebookImported())
        // The server lists facebook among the user's imported contacts.
        assertTrue("facebook" in server.importedContacts(auth.token))
    }
}
