/*
 * Builds one row per sticker, then one row per cat, from the profiles in the arguments. Tapping a
 * row sets that row's Author as the screen's result and closes the screen. createArgs must supply
 * both the profiles and the current selection, because init reads both with !!. The close button
 * pops without setting a result.
 */
package cat.face.android.newchat.authorselect

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import cat.face.android.FaceCatApp
import cat.face.android.R
import cat.face.core.util2.setOnTimeoutClickListener
import cat.face.imageloader.ImageSize
import cat.face.imageloader.SimpleFrescoView
import cat.face.screen.BaseScreen
import io.ellato.sdk.createStickerUri

/**
 * Picks who posts a new chat: the user with one of their stickers, or one of the cats. The picked
 * [Author] is the screen's result; the current one is marked selected.
 */
@SuppressLint("ViewConstructor")
class AuthorSelectScreen(context: Context, args: Bundle) : BaseScreen(context, args) {

    init {
        LayoutInflater.from(context).inflate(R.layout.screen_author_select, this, true)
        val list = findViewById<LinearLayout>(R.id.ll_authors)
        val profiles = args.getParcelable<ModelProfilesList>(ARG_PROFILES)!!
        val selected = args.getParcelable<Author>(ARG_SELECTED)!!
        val session = FaceCatApp.instance().session()
        profiles.stickers.forEach {
            // This requires session.avatar to be non-null. Each sticker is drawn at the size of
            // StickerStyle.current(), and every sticker row shows the user's name, or an empty
            // string when there is none.
            val uri = session.avatar!!.createStickerUri(StickerStyle.current().id, it.id)
            // Selected only when the current author is a sticker with this same id.
            addRow(list, uri, session.name ?: "", Author(Author.TYPE_STICKER, it, null), selected.isSticker() && selected.sticker?.id == it.id)
        }
        profiles.cats.forEach {
            // ImCat equality compares ids only, so a cat with a changed name or url still matches.
            addRow(list, Uri.parse(it.url), it.name, Author(Author.TYPE_CAT, null, it), selected.isCat() && selected.cat == it)
        }
        findViewById<View>(R.id.iv_close).setOnTimeoutClickListener { pop() }
    }

    private fun addRow(list: LinearLayout, image: Uri, name: String, author: Author, isSelected: Boolean) {
        // Inflated with the list as parent for layout params but not attached; addView attaches it
        // below.
        val row = LayoutInflater.from(context).inflate(R.layout.item_author, list, false)
        row.findViewById<SimpleFrescoView>(R.id.iv_avatar).load(image, ImageSize.SIZE_56DP)
        row.findViewById<TextView>(R.id.tv_title).text = name
        // Marks the row of the current author.
        row.isSelected = isSelected
        row.setOnTimeoutClickListener {
            // The result is set before pop, so it is in place when the screen closes.
            setResult(author)
            pop()
        }
        list.addView(row)
    }

    companion object {
        private const val ARG_PROFILES = "profiles"
        private const val ARG_SELECTED = "selected"

        fun createArgs(profiles: ModelProfilesList, selected: Author) = Bundle().apply {
            putParcelable(ARG_PROFILES, profiles)
            putParcelable(ARG_SELECTED, selected)
        }
    }
}
