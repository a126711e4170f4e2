/*
 * Shows the signed-in user's profile with actions to edit it, open settings, rate or share the
 * app, view a safety page and log out. The first init block inflates the layout so the view
 * properties below can find their children, and the second wires listeners and fills the profile
 * from the session's current user. The edit and log-out screens report back through onResult by
 * request code. reload fetches the user from the API, saves it, redraws the profile and stops the
 * swipe-refresh spinner.
 */
package cat.face.android.main

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import cat.face.android.FaceCatApp
import cat.face.android.R
import cat.face.android.actionconfirm.ConfirmActionScreen
import cat.face.android.api.UserApi
import cat.face.android.editprofile.ProfileEditScreen
import cat.face.android.messenger.event.EventUserUpdated
import cat.face.android.messenger.model.ImUser
import cat.face.android.model.User
import cat.face.android.settings.SettingsScreen
import cat.face.android.util.Toasts
import cat.face.android.view.ProfileView
import cat.face.core.util.DefaultBrowserOpener
import cat.face.core.util2.fetchAccentColor
import cat.face.core.util2.setOnTimeoutClickListener
import cat.face.screen.BaseScreen
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

@SuppressLint("CheckResult", "ViewConstructor")
class MyProfileScreen(context: Context, args: Bundle) : BaseScreen(context, args) {

    /**
     * Must run before the property initializers below, because findViewById only finds children
     * once the layout is attached to this view.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.screen_my_profile, this, true)
    }

    private val profileView: ProfileView = findViewById(R.id.profile_view)
    private val editInfoBtn = findViewById<View>(R.id.fl_edit_info)
    private val settingsBtn = findViewById<View>(R.id.fl_settings)
    private val logOutBtn = findViewById<View>(R.id.fl_log_out)
    private val inviteFriendsBtn = findViewById<View>(R.id.btn_invite)
    private val rateTheAppBtn = findViewById<View>(R.id.btn_rate)
    private val safeInfoBtn = findViewById<View>(R.id.btn_safe_info)
    private val srl = findViewById<SwipeRefreshLayout>(R.id.srl_info)

    init {
        srl.setColorSchemeColors(context.fetchAccentColor())
        srl.setOnRefreshListener { reload(byHand = true) }

        rateTheAppBtn.setOnTimeoutClickListener {
            val uri = Uri.parse("market://details?id=" + context.packageName)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // NO_HISTORY keeps the store page off the back stack once the user leaves it, and
            // NEW_DOCUMENT with MULTIPLE_TASK opens it in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // When no app handles the market scheme, this falls back to the store's web page
                // for the same package.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.packageName)))
            }
        }

        // The avatar, the edit button and the subtitle all open the same editor, whose result
        // comes back under request code 0.
        profileView.setOnAvatarClickListener { openProfileEdit() }
        editInfoBtn.setOnTimeoutClickListener { openProfileEdit() }
        profileView.setOnSubtitleClickListener { openProfileEdit() }

        settingsBtn.setOnTimeoutClickListener { startScreen(SettingsScreen::class.java) }
        safeInfoBtn.setOnTimeoutClickListener { DefaultBrowserOpener.openLink(context, "https://vendor.example/safe") }
        logOutBtn.setOnTimeoutClickListener {
            val title = context.getString(R.string.logout_confirm)
            val button = context.getString(R.string.log_out)
            // Request code 2 routes the confirmation screen's answer to onResult.
            startOverlayScreenForResult(2, ConfirmActionScreen::class.java, ConfirmActionScreen.createArgs(R.drawable.ic_leave_72, title, null, button))
        }
        inviteFriendsBtn.setOnTimeoutClickListener { MainView.inviteFriends(this) }

        // A null current user leaves the view unfilled, because the nullable overload returns
        // early.
        setUser(FaceCatApp.instance().session().currentUser())
    }

    fun setUser(user: User?) {
        user ?: return
        setUser(user.name, user.layers, user.bio)
    }

    fun setUser(name: String, layers: String, bio: String?) {
        profileView.setTitle(name)
        // A null or blank bio shows a placeholder string in the accent color; otherwise the bio is
        // shown in black.
        if (bio.isNullOrBlank()) {
            profileView.setSubtitle(context.getString(R.string.bio_stub))
            profileView.setSubtitleColor(context.fetchAccentColor())
        } else {
            profileView.setSubtitle(bio)
            profileView.setSubtitleColor(Color.BLACK)
        }
        profileView.setLayers(layers)
    }

    // 0: profile edit, 2: log-out confirmation
    @Suppress("UNCHECKED_CAST")
    override fun onResult(requestCode: Int, result: Any) {
        when (requestCode) {
            0 -> {
                // The result is read as a Triple of name, layers and bio, matching the setUser
                // call below. A result that is not a Triple throws ClassCastException.
                result as Triple<String, String, String>
                setUser(result.first, result.second, result.third)
                ImUser.update(FaceCatApp.instance().authManager().messengerUser(), result.first, result.third, result.second)
                // This is posted last, after both the view and the messenger user are updated.
                FaceCatApp.instance().eventBus().post(EventUserUpdated())
            }
            2 -> {
                // Any other result leaves the session untouched.
                if (result == 123) {
                    FaceCatApp.instance().logOut()
                }
            }
        }
    }

    /**
     * The first automatic reload sets this flag so later automatic calls return early; manual
     * refreshes ignore it.
     */
    private var reloadedAuto = false

    fun reload(byHand: Boolean) {
        // For example, calling reload(false) twice fetches only once, and the second call returns
        // here. reload(true) always fetches.
        if (!byHand && reloadedAuto) return
        if (!byHand) reloadedAuto = true

        // The result is delayed by 500 ms and then moved to the main thread, where the view
        // updates below must run.
        FaceCatApp.instance().api().requestUI { UserApi().currentUser() }.delay(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The fetched user is persisted before the profile is redrawn.
                FaceCatApp.instance().authManager().saveUser(it)
                setUser(it)
                srl.isRefreshing = false
            }, {
                srl.isRefreshing = false
                // Errors from automatic reloads only stop the spinner; only a pull-to-refresh
                // shows a toast.
                if (byHand) {
                    Toasts.show(it)
                }
            })
    }

    private fun openProfileEdit() {
        // With no current user, the click does nothing.
        FaceCatApp.instance().session().currentUser()?.let {
            startScreenForResult(0, ProfileEditScreen::class.java, ProfileEditScreen.createArguments(it))
        }
    }
}
