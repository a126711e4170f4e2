/*
 * Defines the two sides of the new-chat screen's view/presenter split. The view exposes position
 * switching, text, author display, background building and chat-created callbacks. The presenter
 * holds the selected author, streams author profile lists and handles create and image-selection
 * events. Its state can move through a Bundle or through a separate in-memory save, restore and
 * clear trio.
 */
package cat.face.android.newchat

import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import cat.face.android.messenger.model.ImChat
import cat.face.android.newchat.authorselect.Author
import cat.face.android.newchat.authorselect.ModelProfilesList
import cat.face.screen.mvp.BaseContract
import io.reactivex.Observable
import java.io.File

interface NewChatContract {
    interface View : BaseContract.View<Presenter> {
        fun switchToPosition(pos: Int, animated: Boolean)

        fun setAuthor(image: Uri, text: String)
        /**
         * Lets the presenter read back the position it set through switchToPosition.
         */
        fun currentPosition(): Int
        fun currentText(): String?
        fun setText(text: String?)
        fun getBackgroundView(drawable: Drawable?, image: File?): android.view.View
        fun onChatCreated(chat: ImChat)
    }

    interface Presenter : BaseContract.Presenter {
        var selectedAuthor: Author
        fun authors(): Observable<ModelProfilesList>
        fun onCreateTalkClick(text: String?): Boolean
        fun onImageSelected(file: File)
        fun onSaveInstanceState(outState: Bundle)
        fun onRestoreInstanceState(savedInstanceState: Bundle)
        fun saveInstanceStateToMemory()
        fun restoreInstanceStateFromMemory()
        fun clearMemoryState()
    }
}
