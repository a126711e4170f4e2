/*
 * Shows one user row in a RecyclerView, loading the avatar and name, and passes row clicks with
 * the bound user to the supplied callback.
 */
package cat.face.android.userlist

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import cat.face.android.R
import cat.face.android.messenger.model.ImUser
import cat.face.core.util2.setOnTimeoutClickListener
import cat.face.imageloader.ImageSize
import cat.face.imageloader.SimpleFrescoView
import io.ellato.sdk.createStickerUri

class UserListHolder(layoutInflater: LayoutInflater, parent: ViewGroup, onClick: (ImUser) -> Unit)
    : RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.view_user, parent, false)) {

    private val avatar = itemView.findViewById<SimpleFrescoView>(R.id.iv_avatar)
    private val title = itemView.findViewById<TextView>(R.id.tv_title)
    private var user: ImUser? = null

    init {
        // Clicks that arrive before any bind, or after bind(null), reach no callback.
        itemView.setOnTimeoutClickListener { user?.let(onClick) }
    }

    fun bind(user: ImUser?) {
        this.user = user
        // On null only the stored user is cleared; the previous avatar and title stay on screen.
        user?.let {
            avatar.load(it.avatarId.createStickerUri(ImageSize.SIZE_64DP.pixelsSize))
            title.text = it.name
        }
    }
}
