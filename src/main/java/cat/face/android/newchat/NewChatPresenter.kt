/*
 * Drives a new-chat screen: it acts as the adapter for a pager of chat backgrounds, tracks the
 * chosen author and an optional photo, and creates the chat on the server. Pager positions are
 * virtual and wrap onto the gradient list, plus one photo slot at the end when a photo is
 * selected. Creating a chat uploads the photo if the photo slot is showing, then looks up the
 * location, then calls the chats logic, and reports to the view on the main thread. Screen state
 * is saved to and restored from a Bundle, either the system one or a copy held in memory.
 */
package cat.face.android.newchat

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import cat.face.android.FaceCatApp
import cat.face.android.analytics.Analytics
import cat.face.android.messenger.model.ImChat
import cat.face.android.model.ChatInput
import cat.face.android.newchat.authorselect.Author
import cat.face.android.newchat.authorselect.ModelProfilesList
import cat.face.android.newchat.authorselect.ModelSticker
import cat.face.android.newchat.authorselect.StickerStyle
import cat.face.android.util.ImageTranscoder
import cat.face.android.util.Toasts
import cat.face.android.widget.ViewPagerAdapter
import cat.face.core.util2.wrapProgress
import cat.face.location.LocationApi
import cat.face.ui.FaceCatColors
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.ellato.sdk.Sticker
import io.ellato.sdk.createStickerUri
import io.swagger.client.apis.ProfilesApi
import java.io.File
import java.util.Random

/**
 * Is both the contract presenter and the background pager adapter, so changing selectedImage and
 * calling notifyDataSetChanged changes the pages it hands out.
 */
@SuppressLint("CheckResult")
class NewChatPresenter(val view: NewChatContract.View) : ViewPagerAdapter(), NewChatContract.Presenter {

    /**
     * Every assignment, including the restore from a Bundle, pushes the new avatar and name to the
     * view through rebindAuthor.
     */
    override var selectedAuthor = Author(0, ModelSticker(Sticker.NONE.stickerCode), null)
        set(value) {
            field = value
            rebindAuthor()
        }

    private var selectedImage: File? = null

    override fun onImageSelected(file: File) {
        selectedImage = file
        // Selecting a photo raises realCount by one, which adds the photo slot.
        notifyDataSetChanged()
        // The slot just before the middle block start is the photo slot; e.g. with five gradients
        // realCount is 6, defaultPosition is 498, and 497 % 6 = 5, the photo index.
        view.switchToPosition(defaultPosition() - 1, false)
    }

    private var authorsObservable: Observable<ModelProfilesList>? = null
    private var authorsDisposable: Disposable? = null

    /**
     * Shows the default author at once and starts loading the author list, so the list is already
     * cached when the view subscribes.
     */
    init {
        rebindAuthor()
        authors()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // save text
        view.currentText()?.trim()?.let {
            // Text that is blank after trimming is not stored, so a restore leaves the field
            // untouched.
            if (it.isNotEmpty()) {
                outState.putString(STATE_TEXT, it)
            }
        }

        // save image if selected
        if (selectedImage?.exists() == true) {
            // A file that no longer exists is not stored, so the photo slot is absent after a
            // restore.
            outState.putSerializable(STATE_FILE, selectedImage)
        }

        // save author
        outState.putParcelable(STATE_AUTHOR, selectedAuthor)

        // save viewpager position when text is entered or photo is selected
        if (outState.containsKey(STATE_TEXT) || isItemPhoto(view.currentPosition())) {
            outState.putInt(STATE_SELECTED_POSITION, view.currentPosition())
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // restore image
        savedInstanceState.getSerializable(STATE_FILE)?.let {
            selectedImage = it as File
            // The photo is restored and the adapter refreshed before the position is applied,
            // because a saved photo position only lands on the photo slot once realCount includes
            // it.
            notifyDataSetChanged()
        }

        // restore viewpager position
        if (savedInstanceState.containsKey(STATE_SELECTED_POSITION)) {
            view.switchToPosition(savedInstanceState.getInt(STATE_SELECTED_POSITION), false)
        }

        // restore text
        if (savedInstanceState.containsKey(STATE_TEXT)) {
            view.setText(savedInstanceState.getString(STATE_TEXT))
        }

        // restore author
        selectedAuthor = savedInstanceState.getParcelable(STATE_AUTHOR)
    }

    override fun clearMemoryState() {
        // savedInMemoryState lives in the companion, so every presenter instance shares it and it
        // outlives this one.
        savedInMemoryState = null
    }

    override fun restoreInstanceStateFromMemory() {
        savedInMemoryState?.let { onRestoreInstanceState(it) }
    }

    override fun saveInstanceStateToMemory() {
        savedInMemoryState = Bundle()
        // restoreInstanceStateFromMemory replays what is stored here, and does nothing after
        // clearMemoryState.
        onSaveInstanceState(savedInMemoryState!!)
    }

    override fun onCreateTalkClick(text: String?): Boolean {
        // Null or blank text does no work and returns false; true only means the request was
        // started, not that it succeeded.
        if (text.isNullOrBlank()) return false

        // chat with photo flow
        val chatObservable =
                if (isItemPhoto(view.currentPosition())) {
                    // One branch yields (photo url, null) and the other (null, gradient id), so
                    // exactly one of photo and background reaches ChatInput.
                    Observable
                            .fromCallable { selectedImage!! }
                            .subscribeOn(Schedulers.io())
                            .flatMap {
                                // upload image and return uploaded url and null background
                                val compressed = ImageTranscoder.transcode(selectedImage!!, maxCompressSize, imageCompressQuality)
                                val photoUploaded = FaceCatApp.instance().api().chatCover(compressed.first)
                                Observable.just(Pair<String?, Int?>(photoUploaded.photo, null))
                            }
                }
                // chat without photo flow
                else Observable.just(Pair<String?, Int?>(null, backgroundId(view.currentPosition())))

        chatObservable
                // creating chat
                .flatMap { createChat(text!!, it.first, it.second) }
                // a failed photo upload errors on the io thread, and its toast needs the main one
                .observeOn(AndroidSchedulers.mainThread())
                // showing progress
                .wrapProgress(view.context(), 0L)
                // chat was created on server
                .subscribe({
                    // Records the analytics event, then hands the created chat to the view; any
                    // error in the chain, upload included, becomes a toast.
                    Analytics.send(Analytics.Chat.chat_created)
                    view.onChatCreated(it)
                }, { Toasts.show(it) })
        return true
    }

    companion object {
        private const val STATE_AUTHOR = "author"
        private const val STATE_FILE = "file"
        private const val STATE_SELECTED_POSITION = "position"
        private const val STATE_TEXT = "text"
        private const val imageCompressQuality = 80
        private const val maxCompressSize = 800
        private var savedInMemoryState: Bundle? = null
    }

    override fun onDestroy() {
        // Disposing the connection cancels an unfinished profile request, and clearing the cache
        // makes the next authors() call start a new one.
        authorsDisposable?.dispose()
        authorsObservable = null
        authorsDisposable = null
    }

    override fun authors(): Observable<ModelProfilesList> {
        if (authorsObservable == null) {
            authorsObservable = FaceCatApp.instance().api()
                    .requestUI { ProfilesApi().profiles() }
                    .map { ModelProfilesList.fromApi(it) }
                    .replay(1)
                    .autoConnect(1) { authorsDisposable = it }
                    .doOnError {
                        // After a failure the cache is cleared, so the next authors() call retries
                        // instead of replaying the error.
                        authorsObservable = null
                        authorsDisposable = null
                    }
                    .doOnTerminate { authorsDisposable = null }
                    .doOnDispose { authorsDisposable = null }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
            // Empty handlers exist only to trigger the connection, so loading begins while the
            // presenter is being built.
            authorsObservable!!.subscribe({}, {})
        }
        return authorsObservable!!
    }

    private fun rebindAuthor() {
        val author: Uri
        val name: String
        // A sticker author shows the user's own avatar in the current sticker style with the
        // session name; otherwise the cat's picture and name are shown.
        if (selectedAuthor.isSticker()) {
            author = FaceCatApp.instance().session().avatar!!
                    .createStickerUri(StickerStyle.current().id, selectedAuthor.sticker!!.id)
            name = FaceCatApp.instance().session().name!!
        } else {
            author = Uri.parse(selectedAuthor.cat!!.url)
            name = selectedAuthor.cat!!.name
        }
        view.setAuthor(author, name)
    }

    private fun createChat(text: String, photo: String?, bg: Int?): Observable<ImChat> {
        return location()
                .flatMap { coordinates ->
                    val chatInput = ChatInput(
                            text = text.trim(),
                            latitude = coordinates.first?.toFloat(),
                            longitude = coordinates.second?.toFloat(),
                            background = bg,
                            photo = photo,
                            sticker = if (selectedAuthor.isSticker()) selectedAuthor.sticker!!.id else null,
                            cat = if (selectedAuthor.isCat()) selectedAuthor.cat!!.id else null
                    )
                    // The chat is sent with whatever coordinates location() produced, which may
                    // both be null.
                    FaceCatApp.instance().chatsLogic().createChat(chatInput)
                            .observeOn(AndroidSchedulers.mainThread())
                }
    }

    private fun location(): Observable<Pair<Double?, Double?>> {
        val locationPermission = ContextCompat.checkSelfPermission(FaceCatApp.instance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val locationStatus = LocationApi.LocationSettings.isEnabled(FaceCatApp.instance())
        // Coordinates are only requested when both the runtime permission and the device location
        // setting are on; otherwise nulls are sent.
        return if (locationPermission && locationStatus) {
            LocationApi.CurrentLocation.get(FaceCatApp.instance())
                    .map { Pair<Double?, Double?>(it.latitude, it.longitude) }
                    .defaultIfEmpty(Pair<Double?, Double?>(null, null))
        } else {
            Observable.just(Pair<Double?, Double?>(null, null))
        }
    }

    /**
     * FIRST STATES ARE BACKGROUND GRADIENTS
     * LAST ONE IS CUSTOM IMAGE IF SELECTED
     */

    override fun getView(position: Int, pager: ViewPager): View {
        // The modulo folds the 1000 virtual positions onto realCount slots; an index past the
        // gradients is the photo slot.
        return if (position % realCount() >= gradientIds.size) view.getBackgroundView(null, selectedImage)
        else view.getBackgroundView(FaceCatColors.Gradient.roundedRectGradient(0, 0L, gradientIds[position % realCount()]), null)
    }

    override fun getCount(): Int {
        // A large fixed count lets the user swipe far in either direction.
        return 1000
    }

    override fun getItemPosition(`object`: Any): Int {
        // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, which is
        // needed when the photo slot appears and shifts the mapping.
        return PagerAdapter.POSITION_NONE
    }

    fun randomDefaultPosition(): Int {
        // Adds an offset in [0, realCount) to the middle block start, e.g. 500 + 3 with five
        // gradients.
        val position = Random().nextInt(realCount())
        return defaultPosition() + position
    }

    private val gradientIds = FaceCatColors.Gradient.gradientIds

    /**
     * Can only be true while an image is selected, because otherwise the remainder is always below
     * gradientIds.size.
     */
    private fun isItemPhoto(position: Int) = position % realCount() >= gradientIds.size
    private fun backgroundId(position: Int) = gradientIds[position % realCount()]

    private fun realCount() = gradientIds.size + if (selectedImage != null) 1 else 0
    /**
     * Rounds half the count down to a multiple of realCount so that the middle maps to slot 0:
     * 1000 / 2 = 500, and with six slots 500 / 6 * 6 = 498.
     */
    private fun defaultPosition() = count / 2 / realCount() * realCount()

}
