/*
 * Builds the settings screen as a view that inflates its own layout, then wires a tap handler onto
 * each of three notification rows and two document rows, and shows a fixed version label. Each tap
 * is forwarded to the presenter. The presenter decides the new values and pushes them back through
 * bindSettings, which sets the switches. The presenter is created last in init, after every
 * listener is in place.
 */
package cat.face.android.settings

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import cat.face.android.R
import cat.face.core.util2.setOnTimeoutClickListener
import cat.face.screen.mvp.BaseMvpScreen
import cat.face.ui.FaceCatToolbar

@SuppressLint("SetTextI18n", "ViewConstructor")
class SettingsScreen(context: Context, args: Bundle)
    : BaseMvpScreen<SettingsContract.Presenter>(context, args), SettingsContract.View {

    private val newMessagesNotLayout: View
    private val newMessagesNotSwitch: SwitchCompat
    private val newChatNotLayout: View
    private val newChatNotSwitch: SwitchCompat
    private val newFriendNotLayout: View
    private val newFriendNotSwitch: SwitchCompat
    private val termsOfUseLayout: View
    private val privacyPolicyLayout: View
    private val appVersion: TextView

    init {
        // Passing this with attachToRoot true puts the layout under the screen itself, so each
        // findViewById below searches that hierarchy.
        val accountView = LayoutInflater.from(context).inflate(R.layout.screen_settings, this, true)
        accountView.findViewById<FaceCatToolbar>(R.id.toolbar).setNavigationClickListener { close() }
        newMessagesNotLayout = accountView.findViewById(R.id.fl_messages_not)
        newMessagesNotSwitch = accountView.findViewById(R.id.switch_messages)
        // Clicks land on the row layout, not on the switch, so the switch's checked state changes
        // only when the presenter calls bindSettings.
        newMessagesNotLayout.setOnTimeoutClickListener { presenter?.onNewMessagesClick() }
        newChatNotLayout = accountView.findViewById(R.id.fl_new_chats_not)
        newChatNotSwitch = accountView.findViewById(R.id.switch_chats)
        newChatNotLayout.setOnTimeoutClickListener { presenter?.onNewChatsClick() }
        newFriendNotLayout = accountView.findViewById(R.id.fl_new_friends_not)
        newFriendNotSwitch = accountView.findViewById(R.id.switch_friends)
        newFriendNotLayout.setOnTimeoutClickListener { presenter?.onNewFriendsClick() }
        termsOfUseLayout = accountView.findViewById(R.id.fl_terms_of_use)
        termsOfUseLayout.setOnTimeoutClickListener { presenter?.openUrl("https://app.example/terms.html") }
        privacyPolicyLayout = accountView.findViewById(R.id.fl_privacy_policy)
        privacyPolicyLayout.setOnTimeoutClickListener { presenter?.openUrl("https://app.example/policy.html") }
        appVersion = accountView.findViewById(R.id.tv_app_version)
        appVersion.text = "1.6.1 (47)"
        // Every listener calls the presenter through a safe call, so a tap that arrives while
        // presenter is null is dropped.
        presenter = SettingsPresenter(this)
    }

    // SettingsContract.View

    override fun bindSettings(newMessages: Boolean, newChats: Boolean, newFriends: Boolean) {
        // These assignments only set the switches; no checked-change listener is registered here,
        // so binding does not call back into the presenter.
        newMessagesNotSwitch.isChecked = newMessages
        newChatNotSwitch.isChecked = newChats
        newFriendNotSwitch.isChecked = newFriends
    }

}
