/*
 * Drives a paged feed screen: it loads pages of chats from the messenger, keyed by the device
 * location, and puts at most one banner in front of them asking for contacts, location or a
 * social-network import. The paging helper calls reload or loadNext, which go through loadItems: a
 * location fix, an optional contacts import, the server page, then buildItems. onNewData writes
 * the result into the shared ListDataSet that the view renders. Banner clicks request permissions,
 * open settings or log in, and on success remove the banner and reload. Messenger events and
 * onStart checks keep the list in step with chat changes and with permissions granted outside the
 * app.
 */
package cat.face.android.feed

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.provider.Settings
import android.support.v4.content.ContextCompat
import cat.face.android.FaceCatApp
import cat.face.android.R
import cat.face.android.analytics.Analytics
import cat.face.android.fblogin.FBLoginCallback
import cat.face.android.fblogin.FBLoginManager
import cat.face.android.messenger.event.EventNewFeedPost
import cat.face.android.messenger.event.EventSingleChatUpdated
import cat.face.android.messenger.event.EventUserUpdated
import cat.face.android.messenger.event.EventChatVisibility
import cat.face.android.messenger.model.FeedResponse
import cat.face.android.messenger.model.ImChat
import cat.face.android.util.Contacts
import cat.face.android.view.BigChatView
import cat.face.android.vklogin.VKLoginCallback
import cat.face.android.vklogin.VKLoginManager
import cat.face.core.util2.toActivitySafe
import cat.face.core.util2.wrapProgress
import cat.face.dataset.ListDataSet
import cat.face.imageloader.ImageLoader
import cat.face.location.LocationApi.CurrentLocation
import cat.face.location.LocationApi.LocationSettings
import cat.face.paging.DataDelegate
import cat.face.paging.hole.PagedDataSource
import cat.face.paging.hole.PagingHelper
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.vk.sdk.VKAccessToken
import com.vk.sdk.api.VKError
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.atomic.AtomicReference
import com.tbruyelle.rxpermissions2.RxPermissions

@SuppressLint("CheckResult")
class FeedPresenter(
    val view: FeedContract.View,
    private val rxPermissions: RxPermissions
) : FeedContract.Presenter,
    PagedDataSource<Pair<String?, List<FeedItem>>>,
    DataDelegate {

    companion object {
        /**
         * Only reload uses this; loadNext keeps the page size the helper passes in.
         */
        private const val PAGE_SIZE = 30
    }

    private val auth = FaceCatApp.instance().authManager()
    private val messenger = FaceCatApp.instance().messenger()
    private val disposableBag = CompositeDisposable()
    /**
     * This one list is shown by the view and written by pages, banners and messenger events.
     */
    private val dataSet = ListDataSet<FeedItem>()
    /**
     * The helper calls back into this presenter both as data source and as data delegate. When an
     * item comes within 25 positions of being shown, the handler prefetches its chat image at the
     * big-chat size; banner items carry no chat, so they prefetch nothing.
     */
    private val paginationHelper = PagingHelper(
        this,
        this,
        prefetchDistance = 25,
        itemPrefetchHandler = {
            val item = dataSet.getItemAt(it)

            val chat = item?.chat

            chat?.imageUrl()?.let { url -> ImageLoader.prefetch(url, BigChatView.imageSize()) } // prefetch images
        }
    )

    /**
     * These three flags are snapshots taken at construction. onStart compares the current state
     * with them to spot a change from off to on made while the screen was away, such as a
     * permission granted in system settings.
     */
    private var locationEnabledOnPreviousStart: Boolean = locationEnabled()
    private var locationPermissionHolder = PermissionInfoHolder(hasLocationPermission())
    private var contactsPermissionHolder = PermissionInfoHolder(hasContactsPermission())

    private val locationHolder = LocationHolder()

    /**
     * The callback passed in load writes this, possibly off the main thread, and the next request
     * reads it. It stays zero until a page reports a time.
     */
    @Volatile private var feedTs = 0L

    init {
        // Each banner click is routed to its handler. Only the contacts and location-permission
        // clicks are tracked here; the handlers track their own requests and results.
        view.bindList(
            helper = paginationHelper,
            dataSet = dataSet,
            onContactsPermissionClick = {
                Analytics.track(Analytics.Feed.press_feed_notification_contacts)
                onContactsPermissionClick()
            },
            onLocationPermissionClick = {
                Analytics.track(Analytics.Feed.press_feed_notification_geo)
                onLocationPermissionClick()
            },
            onLocationEnableClick = {
                onLocationEnableClick()
            },
            onFBLoginClick = {
                onFBImportClick()
            },
            onFBSkipClick = {
                onFBSkipClick()
            },
            onVKLoginClick = {
                onVKImportClick()
            },
            onVKSkipClick = {
                onVKSkipClick()
            }
        )

        // The subscription is kept in disposableBag and ends in onDestroy.
        disposableBag.add(messenger.eventSource().subscribe(messengerUpdates()))
    }

    override fun onStart() {
        super.onStart()
        // Example: location was off at the last start, the user turns it on and comes back. The
        // check is true, so onLocationEnableClick sees it enabled, drops the banner and reloads.
        // The flag is then updated, so this runs only once per change.
        if (locationEnabled() && !locationEnabledOnPreviousStart) {
            onLocationEnableClick()
        }
        locationEnabledOnPreviousStart = locationEnabled()

        // The same pattern applies to permissions. With the permission now granted, the click
        // handler takes its first branch instead of asking again.
        if (hasLocationPermission() && !locationPermissionHolder.hadPermissionOnPreviousStart) {
            onLocationPermissionClick()
        }
        locationPermissionHolder.hadPermissionOnPreviousStart = hasLocationPermission()

        if (hasContactsPermission() && !contactsPermissionHolder.hadPermissionOnPreviousStart) {
            onContactsPermissionClick()
        }
        contactsPermissionHolder.hadPermissionOnPreviousStart = hasContactsPermission()
    }

    override fun onDestroy() {
        // Paging is torn down before the bag is disposed; disposing ends the page and event
        // subscriptions stored there.
        paginationHelper.destroy()
        disposableBag.dispose()
        disposableBag.clear()
    }

    override fun addNewChat(chat: ImChat) {
        // Places a new chat right after any leading banners: the loop finds the first chat item
        // and inserts in front of it (index and i are equal here). Example: [location banner, chat
        // A] gives index 1, so the list becomes [banner, new chat, chat A]. If every item is a
        // banner, the chat is appended; an empty list simply gets it as its only item.
        if (dataSet.size() > 0) {
            (0 until dataSet.size()).forEachIndexed { index, i ->
                if (dataSet.getItemAt(i)!!.isChat()) {
                    dataSet.insertItemAt(index, FeedItem(chat))
                    return
                }
            }
            dataSet.appendItem(FeedItem(chat))
        } else {
            dataSet.prependItem(
                FeedItem(
                    chat
                )
            )
        }
    }

    /**
     * Removes only the first match, so a type that appears twice keeps the later copy. Nothing
     * happens when no item has that type.
     */
    private fun removeFirstItemOfType(type: Int) {
        for (i in 0 until dataSet.size()) {
            val item = dataSet.getItemAt(i)

            if (item != null && item.viewType == type) {
                dataSet.removeItemAt(i)

                break
            }
        }
    }

    override fun reload(
        helper: PagingHelper,
        pageSize: Int,
        isPullToRefresh: Boolean
    ): Observable<Pair<String?, List<FeedItem>>> {
        // Always starts from an empty cursor and PAGE_SIZE. The empty nextFrom also makes
        // loadItems ask for a fresh location fix.
        return loadItems("", PAGE_SIZE, true)
    }

    @SuppressLint("MissingPermission")
    override fun loadNext(
        helper: PagingHelper,
        nextFrom: String?,
        pageSize: Int
    ): Observable<Pair<String?, List<FeedItem>>> {
        // Continues from the cursor stored by onNewData. A null or empty cursor here would also
        // ask for a fresh location fix.
        return loadItems(nextFrom, pageSize, false)
    }

    override fun onNewData(
        helper: PagingHelper,
        observable: Observable<Pair<String?, List<FeedItem>>>?,
        isReload: Boolean
    ) {
        // The cursor for the next page is stored before the items are written. A reload replaces
        // the whole list, banners included, while a later page appends. Because getLocation can
        // emit twice, one reload may reach this consumer twice.
        observable?.subscribe({
            helper.setNextFrom(it.first)
            if (isReload) {
                dataSet.setItems(it.second)
            } else {
                dataSet.appendItems(it.second)
            }
        }, {})?.let { disposableBag.add(it) }
    }

    private fun loadItems(
        nextFrom: String?,
        pageSize: Int,
        isReload: Boolean
    ): Observable<Pair<String?, List<FeedItem>>> {
        // A fresh fix is asked for only when there is no cursor, which means on reload; later
        // pages reuse the cached coordinates. The chain then switches to the load for the newest
        // location. It reads permissions on the main thread, builds items on a computation thread
        // and delivers on the main thread.
        return locationHolder.getLocation(nextFrom.isNullOrEmpty())
            .subscribeOn(Schedulers.io())
            .flatMap { loc ->
                if (hasContactsPermission() && needsContactsImport()) {
                    Contacts.importContacts(
                        rxPermissions,
                        Contacts.LoginType.ACCOUNT_KIT,
                        "",
                        ""
                    )
                        .map { _ -> loc }
                } else {
                    Observable.just(loc)
                }
            }
            .switchMap { coords ->
                load(coords, nextFrom, pageSize)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .map { chatBundle ->
                Triple(
                    chatBundle,
                    hasContactsPermission(),
                    hasLocationPermission()
                )
            }
            .observeOn(Schedulers.computation())
            .map {
                // The Triple carries the page together with the permission states read on the main
                // thread. The pair's first value is the next cursor, which the helper stores in
                // onNewData.
                Pair(
                    it.first.nextFrom(),
                    buildItems(
                        it.first.chats(),
                        isReload,
                        it.second,
                        it.third,
                        it.first.askFacebook(),
                        it.first.askVK()
                    )
                )
            }
            .observeOn(AndroidSchedulers.mainThread())
    }

    /** One feed page from the server through the messenger; the newest post time seen is kept for the next requests. */
    private fun load(coords: Pair<Float, Float>, nextFrom: String?, pageSize: Int): Observable<FeedResponse> =
        messenger.feedPage(nextFrom, pageSize, coords.first, coords.second, feedTs) { feedTs = it }

    private fun buildItems(
        list: List<ImChat>,
        isReload: Boolean,
        hasContactsPermission: Boolean,
        hasLocationPermission: Boolean,
        askFacebook: Boolean,
        askVK: Boolean
    ): List<FeedItem> {
        // Anonymous users never get the contacts, Facebook or VK banners, but they can still get
        // the two location ones.
        val isAnonymUser = FaceCatApp.instance().authManager().loginType() == Contacts.LoginType.ANON

        val items = mutableListOf<FeedItem>()
        // Only a reload puts a banner first. Later pages hold chats only, in server order.
        if (isReload) {
            // At most one banner is shown per reload, in this priority: contacts, location
            // permission, location off, Facebook, VK. The view types must match the ones passed
            // to removeFirstItemOfType.
            when {
                // Example: contacts permission missing, contacts not yet imported and location
                // also off gives only the contacts banner. A location banner can show on a later
                // reload once contacts are handled.
                !hasContactsPermission && needsContactsImport() && !isAnonymUser -> {
                    Analytics.track(Analytics.Feed.show_feed_notification_contacts)
                    items.add(FeedItem(FeedItem.TYPE_CONTACTS_PERMISSION))
                }
                !hasLocationPermission -> {
                    Analytics.track(Analytics.Feed.show_feed_notification_geo)
                    items.add(FeedItem(FeedItem.TYPE_LOCATION_PERMISSION))
                }
                // This banner shares the geo analytics event with the location-permission banner.
                !locationEnabled() -> {
                    Analytics.track(Analytics.Feed.show_feed_notification_geo)
                    items.add(FeedItem(FeedItem.TYPE_LOCATION_SETTINGS_ENABLE))
                }
                // The server's askFacebook flag must also be true; see needsFBImport.
                needsFBImport(askFacebook) && !isAnonymUser -> { // ask for facebook import
                    items.add(FeedItem(FeedItem.TYPE_FACEBOOK))
                }
                needsVKImport(askVK) && !isAnonymUser -> { // ask for vk import
                    items.add(FeedItem(FeedItem.TYPE_VK))
                }
            }
        }

        for (chat in list) {
            items.add(FeedItem(chat))
        }

        return items
    }

    private fun hasContactsPermission(): Boolean {
        return rxPermissions.isGranted(Manifest.permission.READ_CONTACTS)
    }

    /**
     * There are three states. If the permission is granted, the phone import runs. If it was
     * denied with no further prompt, the app's settings page opens. Otherwise the system prompt is
     * shown.
     */
    private fun onContactsPermissionClick() {
        if (hasContactsPermission()) {
            importContacts(
                Contacts.LoginType.ACCOUNT_KIT,
                "",
                ""
            )
        } else if (contactsPermissionHolder.permissionsBlockedForever) {
            openPermissionSettings()
        } else {
            Analytics.track(Analytics.Feed.contacts_permission_request)
            contactsPermissionHolder.permissionsBlockedForever = false

            rxPermissions.requestEach(
                Manifest.permission.READ_CONTACTS
            ).subscribe {
                if (it.granted) {
                    Analytics.track(Analytics.Feed.contacts_permission_allow)
                    // Calling itself again now takes the granted branch and starts the import.
                    onContactsPermissionClick()
                } else {
                    Analytics.track(Analytics.Feed.contacts_permission_denied)
                    // A denial with no rationale means the system will not show the prompt again,
                    // so the next click goes to the settings page instead.
                    contactsPermissionHolder.permissionsBlockedForever =
                        !it.shouldShowRequestPermissionRationale
                }
            }
        }
    }

    private fun needsContactsImport(): Boolean {
        // Stays true until authManager reports the import as done.
        return !FaceCatApp.instance().authManager().contactsImported()
    }

    private fun hasLocationPermission(): Boolean {
        return rxPermissions.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun locationEnabled(): Boolean {
        // Reads the system location switch through the view's context.
        return LocationSettings.isEnabled(
            view.context()
        )
    }

    /**
     * This follows the same three-way flow as the contacts handler. Once granted, the banner is
     * removed locally at once and a reload rebuilds the list with a fresh fix.
     */
    private fun onLocationPermissionClick() {
        if (hasLocationPermission()) {
            removeFirstItemOfType(FeedItem.TYPE_LOCATION_PERMISSION)
            paginationHelper.reload(true)
        } else if (locationPermissionHolder.permissionsBlockedForever) {
            openPermissionSettings()
        } else {
            Analytics.track(Analytics.Feed.geo_permission_request)
            locationPermissionHolder.permissionsBlockedForever = false

            rxPermissions.requestEach(
                Manifest.permission.ACCESS_FINE_LOCATION
            ).subscribe {
                if (it.granted) {
                    Analytics.track(Analytics.Feed.geo_permission_allow)
                    onLocationPermissionClick()
                } else {
                    Analytics.track(Analytics.Feed.geo_permission_denied)
                    locationPermissionHolder.permissionsBlockedForever =
                        !it.shouldShowRequestPermissionRationale
                }
            }
        }
    }

    /**
     * While location is still off, this sends the user to the system location screen. onStart
     * calls it again when they return with location on.
     */
    private fun onLocationEnableClick() {
        if (locationEnabled()) {
            removeFirstItemOfType(FeedItem.TYPE_LOCATION_SETTINGS_ENABLE)
            paginationHelper.reload(true)
        } else {
            LocationSettings.openSettings(
                view.context()
            )
        }
    }

    private fun onFBImportClick() {
        // When createFrom gives null, the click does nothing.
        val loginManager = FBLoginManager.createFrom(view.context().toActivitySafe())

        loginManager?.login(
            object : FBLoginCallback {
                override fun onResult(result: LoginResult) {
                    // The Facebook user id and access token become the import credentials. They
                    // are saved only if the import succeeds.
                    importContacts(
                        Contacts.LoginType.FACEBOOK,
                        result.accessToken.userId,
                        result.accessToken.token
                    )
                }

                override fun onCancel() {
                }

                override fun onError(e: FacebookException) {
                }

            }
        )
    }

    /**
     * The banner is removed at once and the skip is recorded, so needsFBImport stays false on
     * later reloads.
     */
    private fun onFBSkipClick() {
        removeFirstItemOfType(FeedItem.TYPE_FACEBOOK)

        auth.skipFacebookImport()
    }

    private fun needsFBImport(ask: Boolean): Boolean {
        // All three must hold: not skipped, not imported, and asked for by the server.
        return !auth.facebookImportSkipped() && !auth.facebookImported() && ask
    }

    private fun onVKImportClick() {
        val loginManager = VKLoginManager.createFrom(view.context().toActivitySafe())

        loginManager?.login(
            object : VKLoginCallback {
                override fun onResult(res: VKAccessToken) {
                    importContacts(
                        Contacts.LoginType.VK,
                        res.userId,
                        res.accessToken
                    )
                }

                override fun onError(error: VKError) {
                }
            }
        )
    }

    private fun onVKSkipClick() {
        // The banner is removed at once and the skip is recorded, so needsVKImport stays false on
        // later reloads.
        removeFirstItemOfType(FeedItem.TYPE_VK)

        auth.skipVkImport()
    }

    private fun needsVKImport(ask: Boolean): Boolean {
        return !auth.vkImportSkipped() && !auth.vkImported() && ask
    }

    /**
     * Shared by the contacts banner, which passes an empty id and token, and by the two social
     * logins. A non-cancelable progress dialog covers the whole import.
     */
    private fun importContacts(loginType: Contacts.LoginType, id: String, token: String) {
        Contacts.importContacts(rxPermissions, loginType, id, token)
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.wrapProgress(view.context(), cancelable = false)
            ?.subscribe(
                {
                    // On success the matching banner is removed and a snackbar is shown. VK and
                    // Facebook credentials are saved only here, after a good import. A reload
                    // follows for every type.
                    when (loginType) {
                        Contacts.LoginType.VK -> {
                            removeFirstItemOfType(FeedItem.TYPE_VK)

                            view.showSnackbar(
                                view.context().getString(R.string.vk_import_success)
                            )
                            auth.saveVkCredentials(id, token)
                        }
                        Contacts.LoginType.FACEBOOK -> {
                            removeFirstItemOfType(FeedItem.TYPE_FACEBOOK)

                            view.showSnackbar(
                                view.context().getString(R.string.facebook_import_success)
                            )
                            auth.saveFacebookCredentials(id, token)
                        }
                        Contacts.LoginType.ACCOUNT_KIT -> {
                            removeFirstItemOfType(FeedItem.TYPE_CONTACTS_PERMISSION)

                            view.showSnackbar(
                                view.context().getString(R.string.phone_import_success)
                            )
                        }
                        Contacts.LoginType.ANON -> {}
                    }
                    paginationHelper.reload(true)

                },
                {
                    // On failure a snackbar reports it, and for VK and Facebook the session is
                    // logged out. The phone import only reports.
                    when (loginType) {
                        Contacts.LoginType.VK -> {
                            view.showSnackbar(
                                view.context().getString(R.string.vk_import_failure)
                            )
                            VKLoginManager.logOut()
                        }
                        Contacts.LoginType.FACEBOOK -> {
                            view.showSnackbar(
                                view.context().getString(R.string.facebook_import_failure)
                            )
                            FBLoginManager.logOut()
                        }
                        Contacts.LoginType.ACCOUNT_KIT -> {
                            view.showSnackbar(
                                view.context().getString(R.string.phone_import_failure)
                            )
                        }
                        Contacts.LoginType.ANON -> {}
                    }
                }
            )
    }

    /**
     * Opens this app's details page in system settings, where a permission blocked from further
     * prompts can be turned on. Any throwable while building or starting the intent is caught, and
     * then no screen opens.
     */
    private fun openPermissionSettings() {
        try {
            val intent = Intent().apply {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                data = Uri.fromParts("package", view.context().packageName, null)
            }

            view.context().startActivity(intent)
        } catch (ignored: Throwable) {
        }
    }

    override fun isListEmpty(): Boolean {
        // Banners count as items, so a list holding only a banner is not empty.
        return dataSet.size() == 0
    }

    override fun contentItemsCount(): Int {
        return dataSet.size()
    }

    override fun clear() {
        dataSet.clear()
    }

    private fun messengerUpdates(): Consumer<Any> {
        // Events change the same dataSet the view renders. EventUserUpdated redraws everything,
        // and a chat update swaps in a fresh item for the equal chat.
        return Consumer {
            when (it) {
                is EventUserUpdated -> {
                    dataSet.notifyDataChanged()
                }
                is EventSingleChatUpdated -> {
                    dataSet.updateItem({ item -> item.chat == it.chat }, FeedItem(it.chat))
                }
                is EventChatVisibility -> if (it.isHidden()) {
                    // Only hidden chats are removed; a visibility event that shows a chat changes
                    // nothing.
                    dataSet.removeItem { item -> item.chat == it.chat() }
                }
                is EventNewFeedPost -> {
                    // The check relies on FeedItem equality, so a post for a chat already in the
                    // list is not added twice. The list scrolls to the top either way.
                    if (!dataSet.contains(
                            FeedItem(it.chat)
                        )
                    ) {
                        dataSet.prependItem(
                            FeedItem(it.chat)
                        )
                    }
                    view.scrollToTop(true)
                }
            }
        }
    }

    /**
     * Caches the last fix in an AtomicReference, since the location stream writes it and loadItems
     * reads it on io threads.
     */
    private class LocationHolder {

        private val location = AtomicReference<Location>()

        private fun locationToCoords(location: Location?): Pair<Float, Float> {
            // A missing fix becomes (0, 0), which is also what the server gets before any fix
            // arrives.
            return Pair(location?.latitude?.toFloat() ?: 0f, location?.longitude?.toFloat() ?: 0f)
        }

        @SuppressLint("MissingPermission")
        fun getLocation(
            reload: Boolean
        ): Observable<Pair<Float, Float>> {
            // A call that is not a reload answers at once from the cache when it has a fix. A
            // fresh fix needs the permission granted and location on; otherwise the cached fix, or
            // (0, 0), is used.
            if (!reload && location.get() != null) {
                return Observable.just(locationToCoords(location.get()))
            } else if (ContextCompat.checkSelfPermission(FaceCatApp.instance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                LocationSettings.isEnabled(FaceCatApp.instance())
            ) {
                // Emits the cached fix first, or (0, 0) if there is none, and then one fresh fix if
                // it comes in time. Each emission goes through the switchMap in loadItems and starts
                // a load in place of the one before, so a reload can replace the list twice.
                return CurrentLocation.get(FaceCatApp.instance())
                    .doOnNext {
                        location.set(it)
                    }
                    .map {
                        locationToCoords(it)
                    }
                    .startWith(locationToCoords(location.get()))
            } else {
                return Observable.just(locationToCoords(location.get()))
            }
        }
    }

    /**
     * hadPermissionOnPreviousStart feeds the onStart check. permissionsBlockedForever becomes true
     * after a denial with no rationale and then sends clicks to the settings page.
     */
    private class PermissionInfoHolder(
        var hadPermissionOnPreviousStart: Boolean,
        var permissionsBlockedForever: Boolean = false
    )
}
