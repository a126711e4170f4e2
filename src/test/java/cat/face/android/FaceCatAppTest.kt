/*
 * Checks that a request the server refuses for its token clears the session token and the API
 * access token, and starts MainActivity again. The test points the client at a fresh StandInServer
 * through the base-path property and restores both the property and the server in finally.
 */
package cat.face.android

import cat.face.android.activity.MainActivity
import cat.face.android.api.FaceCatApiException
import cat.face.android.api.UserApi
import cat.face.server.StandInServer
import io.swagger.client.infrastructure.Misc
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FaceCatAppTest {

    @Test
    fun refusedTokenLogsOutAndStartsTheLauncherAgain() {
        val server = StandInServer.start()
        // ApiClient reads this property each time one is constructed, so the UserApi built below
        // sends to this server.
        System.setProperty(Misc.BASE_PATH_PROPERTY, server.url)
        try {
            val app = FaceCatApp.instance()
            app.session().token = "stale"
            app.api().setAccessToken("stale")
            assertThrows(FaceCatApiException::class.java) { app.api().requestSync { UserApi().currentUser() } }
            assertNull(app.session().token)
            assertFalse(app.api().hasAccessToken())
            assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        } finally {
            System.clearProperty(Misc.BASE_PATH_PROPERTY)
            server.stop()
        }
    }
}
