/*
 * Presenter that flips a PushSettings flag on each click and then sends all three current values
 * to the view. Links open through the default browser opener.
 */
package cat.face.android.settings

import cat.face.android.push.PushSettings
import cat.face.core.util.DefaultBrowserOpener

class SettingsPresenter(val view: SettingsContract.View) : SettingsContract.Presenter {
    /**
     * The view is bound during construction, so it must accept bindSettings before this
     * constructor returns.
     */
    init {
        bindSettingsToView()
    }

    override fun onNewMessagesClick() {
        PushSettings.newMessages = !PushSettings.newMessages
        bindSettingsToView()
    }
    override fun onNewChatsClick() {
        PushSettings.newChats = !PushSettings.newChats
        bindSettingsToView()
    }

    override fun onNewFriendsClick() {
        PushSettings.newFriends = !PushSettings.newFriends
        bindSettingsToView()
    }

    override fun openUrl(url: String) {
        DefaultBrowserOpener.openLink(view.context(), url)
    }

    private fun bindSettingsToView() {
        view.bindSettings(PushSettings.newMessages,
                PushSettings.newChats,
                PushSettings.newFriends)
    }
}
