/*
 * Models the rows of a feed list and builds the RecyclerView view holders that show them. A
 * FeedItem is either a chat row, holding an ImChat under TYPE_CHAT, or a prompt card with no chat,
 * identified by one of the other type constants. createViewHolder maps a view type either to a
 * FeedHolder for chats or to a FeedAdView card whose buttons call the callback matching that type.
 * Equality and hashing use both viewType and chat, so two cards of the same type count as equal.
 */
package cat.face.android.feed

import android.support.annotation.ColorRes
import android.support.annotation.StringRes
import android.support.v7.widget.RecyclerView.ViewHolder
import android.view.View
import android.view.ViewGroup
import cat.face.android.R
import cat.face.android.messenger.model.ImChat
import cat.face.core.util2.setOnTimeoutClickListener

class FeedItem {

    val viewType: Int
    val chat: ImChat?

    constructor(viewType: Int) {
        this.viewType = viewType
        this.chat = null
    }

    /**
     * Always sets TYPE_CHAT; a null chat yields a TYPE_CHAT item for which isChat still returns
     * false.
     */
    constructor(chat: ImChat?) {
        this.viewType = TYPE_CHAT
        this.chat = chat
    }

    /**
     * Checks the chat field, not viewType, so it can disagree with viewType for items built
     * through either constructor with a null chat.
     */
    fun isChat() : Boolean {
        return chat != null
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as FeedItem
        if (viewType != other.viewType) return false
        if (chat != other.chat) return false
        return true
    }

    /**
     * Hashes the same two fields equals compares, keeping the two consistent; for example, a
     * TYPE_VK card gives 31 * 5 + 0 = 155.
     */
    override fun hashCode(): Int {
        var result = viewType
        result = 31 * result + (chat?.hashCode() ?: 0)
        return result
    }

    companion object {

        /**
         * createViewHolder handles exactly these six values as RecyclerView view types; any other
         * value makes it throw.
         */
        const val TYPE_CHAT                         = 0

        const val TYPE_CONTACTS_PERMISSION          = 1
        const val TYPE_LOCATION_PERMISSION          = 2
        const val TYPE_LOCATION_SETTINGS_ENABLE     = 3

        const val TYPE_FACEBOOK                     = 4
        const val TYPE_VK                           = 5

        /**
         * Builds a single-action card: only the primary button is wired, and the secondary one is
         * hidden with GONE so it takes no space.
         */
        private fun createContactsPermission(parent: ViewGroup, onContactsPermissionClick : () -> Unit) : ViewHolder {
            val view = FeedAdView(parent.context)
            view.setBackgroundResource(R.color.feed_contacts_bg)
            view.message.setText(R.string.feed_ad_contacts_permission)
            view.primaryButton.setText(R.string.feed_ad_grant_permission)
            view.primaryButton.setOnTimeoutClickListener { onContactsPermissionClick() }
            view.secondaryButton.visibility = View.GONE
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is needed just
            // to wrap the view.
            return object : ViewHolder(view) {}
        }

        private fun createLocationPermission(parent: ViewGroup, onLocationPermissionClick : () -> Unit) : ViewHolder {
            val view = FeedAdView(parent.context)
            // Uses the same background color as the contacts card; only the message text and
            // callback differ.
            view.setBackgroundResource(R.color.feed_contacts_bg)
            view.message.setText(R.string.feed_ad_location_permission)
            view.primaryButton.setText(R.string.feed_ad_grant_permission)
            view.primaryButton.setOnTimeoutClickListener { onLocationPermissionClick() }
            view.secondaryButton.visibility = View.GONE
            return object : ViewHolder(view) {}
        }

        private fun createLocationEnable(parent: ViewGroup, onLocationEnableClick : () -> Unit) : ViewHolder {
            val view = FeedAdView(parent.context)
            view.setBackgroundResource(R.color.feed_contacts_bg)
            view.message.setText(R.string.feed_ad_location_enable)
            // Uses an enable label instead of the grant-permission label used by the two
            // permission cards.
            view.primaryButton.setText(R.string.feed_ad_enable)
            view.primaryButton.setOnTimeoutClickListener { onLocationEnableClick() }
            view.secondaryButton.visibility = View.GONE
            return object : ViewHolder(view) {}
        }

        /**
         * Builds a two-action card whose color and texts are passed in, so the Facebook and VK
         * cards share one layout setup.
         */
        private fun createImportView(parent: ViewGroup,
                                     @ColorRes bgRes: Int,
                                     @StringRes messageResId: Int,
                                     @StringRes connectResId: Int,
                                     @StringRes skipResId: Int,
                                     onLoginClick : () -> Unit,
                                     onSkipClick   : () -> Unit) : ViewHolder {
            val view = FeedAdView(parent.context)
            view.setBackgroundResource(bgRes)
            view.message.setText(messageResId)
            view.primaryButton.setText(connectResId)
            view.secondaryButton.setText(skipResId)
            view.primaryButton.setOnTimeoutClickListener { onLoginClick() }
            // The secondary button stays visible here, unlike on the permission cards, and runs
            // the skip callback.
            view.secondaryButton.setOnTimeoutClickListener { onSkipClick() }
            return object : ViewHolder(view) {}
        }

        /**
         * Takes every callback for every card type, but only the ones belonging to viewType are
         * attached; the rest are ignored for this holder.
         */
        fun createViewHolder(viewType: Int,
                             parent     : ViewGroup,
                             // Chat
                             onChatClick: (ImChat) -> Unit,
                             // Contacts Permission
                             onContactsPermissionClick : () -> Unit,
                             // Location Permission
                             onLocationPermissionClick : () -> Unit,
                             // Location Enable
                             onLocationEnableClick : () -> Unit,
                             // FB Login
                             onFBLoginClick: () -> Unit,
                             onFBSkipClick : () -> Unit,
                             // VK Login
                             onVKLoginClick: () -> Unit,
                             onVKSkipClick : () -> Unit) : ViewHolder {

            val viewHolder: ViewHolder
            when (viewType) {

                TYPE_CHAT -> {
                    // Only chat rows get a FeedHolder, which receives the clicked ImChat through
                    // onChatClick.
                    viewHolder = FeedHolder(parent.context, onChatClick)
                }

                TYPE_CONTACTS_PERMISSION -> {
                    viewHolder = createContactsPermission(parent, onContactsPermissionClick)
                }

                TYPE_LOCATION_PERMISSION -> {
                    viewHolder = createLocationPermission(parent, onLocationPermissionClick)
                }

                TYPE_LOCATION_SETTINGS_ENABLE -> {
                    viewHolder = createLocationEnable(parent, onLocationEnableClick)
                }

                TYPE_FACEBOOK -> {
                    viewHolder = createImportView(parent,
                        R.color.feed_fb_bg,
                        R.string.feed_ad_facebook,
                        R.string.feed_ad_connect,
                        R.string.feed_ad_skip,
                        onLoginClick = onFBLoginClick,
                        onSkipClick  = onFBSkipClick)
                }

                TYPE_VK -> {
                    // Shares the connect and skip texts with the Facebook card; only the color,
                    // message and callbacks differ.
                    viewHolder = createImportView(parent,
                        R.color.feed_vk_bg,
                        R.string.feed_ad_vk,
                        R.string.feed_ad_connect,
                        R.string.feed_ad_skip,
                        onLoginClick = onVKLoginClick,
                        onSkipClick  = onVKSkipClick)
                }

                else -> throw IllegalStateException()
            }

            return viewHolder
        }
    }
}
