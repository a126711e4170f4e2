package cat.face.android.activity

import android.os.Bundle
import cat.face.android.FaceCatApp
import cat.face.android.R
import cat.face.android.main.MainView
import cat.face.android.signup.SignUpScreen
import cat.face.screen.ScreenRouter

/**
 * The launcher: hosts the screens, starting with the sign-up when no account is signed in and with
 * the main view otherwise. The messenger runs while the activity is started and signed in.
 */
class MainActivity : BaseActivity() {

    private lateinit var router: ScreenRouter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        router = ScreenRouter.attachToActivity(this, findViewById(R.id.screen_container), savedInstanceState)
        if (!router.hasRootController()) {
            if (auth.session().token == null) {
                router.setRoot(false, SignUpScreen::class.java)
            } else {
                router.setRoot(false, MainView::class.java)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        if (api.hasAccessToken()) FaceCatApp.instance().messenger().start()
    }

    override fun onStop() {
        FaceCatApp.instance().messenger().stop()
        super.onStop()
    }

    override fun onBackPressed() {
        if (!router.handleBack()) super.onBackPressed()
    }
}
