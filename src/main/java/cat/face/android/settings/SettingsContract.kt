/*
 * Contract between the settings screen, which shows three notification toggles, and a presenter
 * that handles each toggle and opens links.
 */
package cat.face.android.settings

import cat.face.screen.mvp.BaseContract

interface SettingsContract {
    interface View : BaseContract.View<Presenter> {
        fun bindSettings(newMessages: Boolean, newChats: Boolean, newFriends: Boolean)
    }

    interface Presenter : BaseContract.Presenter {
        fun onNewMessagesClick()
        fun onNewChatsClick()
        fun onNewFriendsClick()
        fun openUrl(url: String)
    }
}
