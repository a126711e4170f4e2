package cat.face.android.analytics

/**
 * Stand-in for the analytics service, which can't be had here: a plain recorder that keeps, in
 * order, the events the code sends.
 */
object Analytics {

    enum class Chat { chat_created }

    enum class Feed {
        press_feed_notification_contacts, press_feed_notification_geo,
        show_feed_notification_contacts, show_feed_notification_geo,
        contacts_permission_request, contacts_permission_allow, contacts_permission_denied,
        geo_permission_request, geo_permission_allow, geo_permission_denied
    }

    private val events = ArrayList<Enum<*>>()

    fun send(event: Enum<*>) = synchronized(events) { events.add(event) }

    fun track(event: Enum<*>) = send(event)

    fun events(): List<Enum<*>> = synchronized(events) { ArrayList(events) }
}
