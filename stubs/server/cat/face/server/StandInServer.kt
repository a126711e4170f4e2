/*
 * Stand-in for the app's server, which can't be had here: a small working replacement that keeps
 * everything in memory (accounts and tokens, chats and their members, messages with read marks,
 * replies, stickers and photos, the feed, cat profiles seeded from stubs/server/cats.json, contacts,
 * mutes, bans, reports and uploaded photos). It serves the endpoints that the API classes in
 * cat.face.android.api and io.swagger.client.apis call, and the event stream (server-sent events:
 * message, typing, chat, post) that ImRealtime reads. Tests call StandInServer.start(); main()
 * serves on a free localhost port (see README) until stopped.
 */
package cat.face.server

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.swagger.client.infrastructure.Misc
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

class StandInServer private constructor(seed: File) {

    private class Fail(val status: Int, val code: String, desc: String) : Exception(desc)
    private class UserRec(val id: Long, var name: String, var layers: String, var bio: String?) {
        val bans = HashSet<Long>()
        val contacts = HashSet<String>()
        val phones = HashSet<String>()
        var pushToken: String? = null
    }
    private class Member(var lastRead: Long = 0, var muted: Boolean = false)
    private class Msg(val id: Long, val authorId: Long, val cat: Map<String, Any>?, val text: String, val ts: Long,
                      val photo: Map<String, Any>?, val sticker: Int?, val reply: Msg?, val randomId: Long)
    private class ChatRec(val id: Long, val ownerId: Long, val text: String, val ts: Long, val cat: Map<String, Any>?,
                          val photo: String?, val background: Int?, val sticker: Int?, val privateWith: Long?) {
        val members = LinkedHashMap<Long, Member>()
        val messages = ArrayList<Msg>()
        val reports = HashSet<Long>()
        fun lastTs() = messages.lastOrNull()?.ts ?: ts
    }
    private class Event(val id: Long, val to: Long, val name: String, val data: String)

    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val threads: ExecutorService = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://localhost:${http.address.port}/api"

    private val seedData = json.fromJson(seed.readText()) as Map<*, *>
    private val stickers = (seedData["stickers"] as List<*>).map { mapOf("id" to (it as Double).toInt()) }
    private val cats = (seedData["cats"] as List<*>).map { it as Map<*, *> }.associate {
        val id = (it["id"] as Double).toInt()
        id to mapOf("id" to id, "name" to it["name"] as String, "url" to "$url/cat/$id.jpg", "color" to it["color"] as String)
    }
    private val users = HashMap<Long, UserRec>()
    private val tokens = HashMap<String, UserRec>()
    private val chats = LinkedHashMap<Long, ChatRec>()
    private val photos = HashMap<String, ByteArray>()
    private val events = ArrayList<Event>()
    private val streams = HashMap<Long, MutableList<LinkedBlockingQueue<Event>>>()
    private var ids = 0L

    init {
        http.executor = threads
        http.createContext("/api/") { handle(it) }
        http.start()
    }

    /** The phone numbers and accounts (facebook, vk) that the user with this token imported. */
    fun importedContacts(token: String): Set<String> = tokens[token]!!.let { it.phones + it.contacts }

    /** The push token that the user with this token registered. */
    fun pushToken(token: String): String? = synchronized(this) { tokens[token]?.pushToken }

    fun stop() {
        http.stop(0)
        threads.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.removePrefix("/api/").trimEnd('/').split('/')
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val body = ex.requestBody.readBytes()
            when {
                path[0] == "photo" -> send(ex, 200, synchronized(this) { photos[path[1]] } ?: throw Fail(404, "not_found", "No such photo"), "image/jpeg")
                path[0] == "cat" -> send(ex, 200, catImage(path[1].substringBefore('.').toIntOrNull()), "image/jpeg")
                path[0] == "eventsource" -> stream(ex, synchronized(this) { auth(ex) })
                else -> send(ex, 200, json.toJson(synchronized(this) { route(ex, path, query, body) }))
            }
        } catch (e: Fail) {
            send(ex, e.status, json.toJson(mapOf("code" to e.code, "desc" to e.message)))
        } catch (e: Exception) {
            send(ex, 500, json.toJson(mapOf("code" to "server", "desc" to e.toString())))
        }
    }

    private fun route(ex: HttpExchange, path: List<String>, q: Map<String, String>, body: ByteArray): Any {
        val endpoint = ex.requestMethod + " " + path.joinToString("/") { if (it.toLongOrNull() != null) "#" else it }
        if (endpoint == "POST auth/signup") return signUp(obj(body))
        val me = auth(ex)
        val id = path.getOrNull(1)?.toLongOrNull() ?: 0
        val chat by lazy { chats[id]?.takeIf { it.privateWith == null || me.id in it.members } ?: throw Fail(404, "not_found", "No such chat") }
        val member by lazy { chat.members[me.id] ?: throw Fail(403, "member", "Not a member of the chat") }
        return when (endpoint) {
            "GET user" -> userJson(me, null)
            "POST user" -> obj(body).let { me.name = name(it); me.layers = it["avatar"] as String? ?: me.layers; me.bio = it["bio"] as String?; OK }
            "POST user/push_token" -> OK.also { me.pushToken = q["token"] ?: throw Fail(400, "push_token", "No push token") }
            "GET user/#" -> userJson(users[id] ?: throw Fail(404, "not_found", "No such user"), me)
            "POST user/#/ban" -> OK.also { if (q["ban"] == "true") me.bans += id else me.bans -= id }
            "POST user/#/chat" -> chatJson(privateChat(me, users[id] ?: throw Fail(404, "not_found", "No such user")), me)
            "GET profiles" -> mapOf("stickers" to stickers, "cats" to cats.values.map(::catJson))
            "POST contacts" -> contacts(me, obj(body))
            "GET feed" -> page(chats.values.filter { it.privateWith == null }.sortedByDescending { it.id }, q).let { (items, next) ->
                mapOf("items" to items.map { chatJson(it, me) }, "next_from" to next,
                      "ask_facebook" to ("facebook" !in me.contacts), "ask_vk" to ("vk" !in me.contacts))
            }
            "GET chats" -> chats.values.filter { me.id in it.members }.sortedByDescending { it.lastTs() }.let { mine ->
                val (items, next) = page(mine, q)
                mapOf("items" to items.map { chatJson(it, me) }, "next_from" to next, "unread" to mine.sumOf { unreadOf(it, me).size })
            }
            "POST chat" -> createChat(me, obj(body))
            "GET chat/url" -> chatJson(chats[q["url"]?.substringAfterLast("/c/")?.toLongOrNull()]?.takeIf { it.privateWith == null }
                ?: throw Fail(404, "not_found", "No such chat"), me)
            "POST chat/cover" -> mapOf("photo" to storePhoto(ex, body)["url"])
            "GET chat/#" -> chatJson(chat, me)
            "DELETE chat/#" -> OK.also {
                if (chat.ownerId != me.id) throw Fail(403, "owner", "Only the owner deletes a chat")
                chats.remove(id)
            }
            "GET chat/#/info" -> page(chat.members.keys.map { users[it]!! }, q).let { (items, next) ->
                mapOf("users" to mapOf("items" to items.map { userJson(it, me) }, "next_from" to next), "user_count" to chat.members.size,
                      "is_member" to (me.id in chat.members), "is_muted" to (chat.members[me.id]?.muted == true))
            }
            "GET chat/#/users" -> page(chat.members.keys.map { users[it]!! }, q).let { (items, next) ->
                mapOf("items" to items.map { userJson(it, me) }, "next_from" to next)
            }
            "GET chat/#/messages" -> messages(chat, me, q)
            "POST chat/#/message" -> obj(body).let {
                val sticker = (it["sticker"] as Double?)?.toInt()
                val text = it["text"] as String? ?: ""
                if (sticker == null && text.isBlank()) throw Fail(400, "text", "Empty message")
                send(me, chat, long(it["random_id"]), text, null, sticker, long(it["cat"]).toInt(), long(it["reply_msg_id"]))
            }
            "POST chat/#/photo" -> send(me, chat, long(q["random_id"]), "", storePhoto(ex, body), null, long(q["cat"]).toInt(), long(q["reply_msg_id"]))
            "POST chat/#/typing" -> OK.also {
                val who = if (asCat(me, chat, long(q["cat"]).toInt()) != null) "cat" to catJson(chat.cat!!) else "user" to userJson(me, null)
                emit(chat.members.keys - me.id, "typing") { mapOf("chat_id" to chat.id, who) }
            }
            "POST chat/#/read" -> OK.also { member.lastRead = maxOf(member.lastRead, long(q["msg_id"])); emit(listOf(me.id), "chat") { chatJson(chat, it) } }
            "POST chat/#/join" -> OK.also { chat.members.getOrPut(me.id) { Member(chat.messages.lastOrNull()?.id ?: 0) }; chatUpdated(chat) }
            "POST chat/#/leave" -> OK.also { chat.members.remove(me.id); chatUpdated(chat) }
            "POST chat/#/mute" -> OK.also { member.muted = q["mute"] == "true" }
            "POST chat/#/report" -> OK.also { chat.reports += me.id }
            else -> throw Fail(404, "not_found", "No endpoint $endpoint")
        }
    }

    private fun signUp(input: Map<*, *>): Any {
        val user = UserRec(++ids, name(input), input["avatar"] as String? ?: "", input["bio"] as String?)
        val token = UUID.randomUUID().toString()
        users[user.id] = user
        tokens[token] = user
        return mapOf("token" to token, "user" to userJson(user, null))
    }

    private fun auth(ex: HttpExchange) = tokens[ex.requestHeaders.getFirst("X-Token")] ?: throw Fail(401, "token", "Bad token")

    private fun name(input: Map<*, *>) = (input["name"] as String?)?.trim()?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "name", "Name is required")

    private fun createChat(me: UserRec, input: Map<*, *>): Any {
        val text = (input["text"] as String?)?.trim()?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "text", "Empty chat text")
        val cat = (input["cat"] as Double?)?.let { cats[it.toInt()] ?: throw Fail(400, "cat", "No such cat") }
        val chat = ChatRec(++ids, me.id, text, now(), cat, input["photo"] as String?, (input["background"] as Double?)?.toInt(),
                           (input["sticker"] as Double?)?.toInt(), null)
        chat.members[me.id] = Member()
        chats[chat.id] = chat
        emit(users.keys - me.id, "post") { chatJson(chat, it) }
        return chatJson(chat, me)
    }

    private fun privateChat(me: UserRec, other: UserRec): ChatRec =
        chats.values.firstOrNull { it.privateWith != null && it.members.keys == setOf(me.id, other.id) }
            ?: ChatRec(++ids, me.id, "", now(), null, null, null, null, other.id).also {
                it.members[me.id] = Member()
                it.members[other.id] = Member()
                chats[it.id] = it
            }

    private fun contacts(me: UserRec, input: Map<*, *>): Any {
        when (val type = input["type"]) {
            "phone" -> me.phones += (input["phones"] as List<*>? ?: throw Fail(400, "phones", "No phones")).map { it as String }
            "facebook", "vk" -> if (input["id"] == null || input["token"] == null) throw Fail(400, "token", "No account") else me.contacts += type as String
            else -> throw Fail(400, "type", "Unknown contacts type")
        }
        return OK
    }

    // Pages of items in a fixed order; the cursor is the offset of the next page
    private fun <T> page(items: List<T>, q: Map<String, String>): Pair<List<T>, String?> {
        val from = q["from"]?.toIntOrNull() ?: 0
        val count = q["count"]?.toIntOrNull()?.takeIf { it > 0 } ?: 20
        return items.drop(from).take(count) to (from + count).takeIf { it < items.size }?.toString()
    }

    // Cursors are message ids: next_from pages to older messages, prev_from (with reverse) to newer ones
    private fun messages(chat: ChatRec, me: UserRec, q: Map<String, String>): Any {
        val all = chat.messages
        val count = q["count"]?.toIntOrNull()?.takeIf { it > 0 } ?: 25
        val from = q["from"]?.toLongOrNull()
        val around = q["around"]?.toLongOrNull() ?: 0
        val page = when {
            around > 0 -> {
                val start = (all.indexOfFirst { it.id >= around }.takeIf { it >= 0 } ?: all.size) - count / 2
                all.subList(start.coerceIn(0, maxOf(0, all.size - count)), all.size).take(count)
            }
            q["reverse"] == "true" && from != null -> all.filter { it.id > from }.take(count)
            else -> all.filter { from == null || it.id < from }.takeLast(count)
        }
        if (q["mark_read"] == "true") page.lastOrNull()?.let { last -> chat.members[me.id]?.let { it.lastRead = maxOf(it.lastRead, last.id) } }
        return mapOf("items" to page.reversed().map(::msgJson),
                     "next_from" to page.firstOrNull()?.takeIf { it.id > all.first().id }?.id?.toString(),
                     "prev_from" to page.lastOrNull()?.takeIf { it.id < all.last().id }?.id?.toString())
    }

    private fun asCat(me: UserRec, chat: ChatRec, cat: Int): Map<String, Any>? = when {
        cat == 0 -> null
        chat.ownerId == me.id && chat.cat?.get("id") == cat -> chat.cat
        else -> throw Fail(403, "cat", "Only the chat's owner writes as its cat")
    }

    private fun send(me: UserRec, chat: ChatRec, randomId: Long, text: String, photo: Map<String, Any>?, sticker: Int?, cat: Int, replyId: Long): Any {
        if (chat.members.keys.any { users[it]!!.bans.contains(me.id) && (it == chat.ownerId || chat.privateWith != null) }) {
            throw Fail(403, "banned", "You are banned in this chat")
        }
        chat.messages.firstOrNull { randomId != 0L && it.authorId == me.id && it.randomId == randomId }?.let { return mapOf("message" to msgJson(it)) }
        val reply = if (replyId == 0L) null else chat.messages.firstOrNull { it.id == replyId } ?: throw Fail(400, "reply", "No such message")
        val message = Msg(++ids, me.id, asCat(me, chat, cat), text, now(), photo, sticker, reply, randomId)
        chat.messages += message
        chat.members.getOrPut(me.id) { Member() }.lastRead = message.id
        emit(chat.members.keys - me.id, "message") { mapOf("chat" to chatJson(chat, it), "message" to msgJson(message)) }
        return mapOf("message" to msgJson(message))
    }

    private fun chatUpdated(chat: ChatRec) = emit(chat.members.keys, "chat") { chatJson(chat, it) }

    private fun unreadOf(chat: ChatRec, viewer: UserRec): List<Msg> =
        chat.members[viewer.id]?.let { m -> chat.messages.filter { it.id > m.lastRead && it.authorId != viewer.id } } ?: emptyList()

    private fun userJson(user: UserRec, viewer: UserRec?) = mapOf("user_id" to user.id, "name" to user.name, "layers" to user.layers,
        "bio" to user.bio, "is_banned" to viewer?.takeIf { it !== user }?.bans?.contains(user.id))

    private fun catJson(cat: Map<String, Any>) = cat - "color"

    private fun chatJson(chat: ChatRec, viewer: UserRec?): Map<String, Any?> = mapOf(
        "chat_id" to chat.id, "text" to chat.text, "ts" to chat.ts, "url" to "$url/c/${chat.id}", "owner_id" to chat.ownerId,
        "author" to if (chat.cat == null || viewer?.id == chat.ownerId) userJson(users[chat.ownerId]!!, viewer) else null, "cat" to chat.cat?.let(::catJson),
        "user" to chat.privateWith?.let { users[if (viewer?.id == chat.ownerId) it else chat.ownerId]?.let { u -> userJson(u, viewer) } },
        "photo" to chat.photo, "background" to chat.background, "sticker" to chat.sticker, "is_private" to (chat.privateWith != null),
        "message_count" to chat.messages.size, "last_read_msg_id" to viewer?.let { chat.members[it.id]?.lastRead },
        "unread_msg_id" to viewer?.let { unreadOf(chat, it).firstOrNull()?.id },
        "unread" to (viewer?.let { unreadOf(chat, it).size } ?: 0), "messages" to listOfNotNull(chat.messages.lastOrNull()?.let(::msgJson)))

    private fun msgJson(m: Msg): Map<String, Any?> = mapOf("msg_id" to m.id, "text" to m.text, "timestamp" to m.ts,
        "user" to if (m.cat == null) users[m.authorId]?.let { userJson(it, null) } else null, "cat" to m.cat?.let(::catJson),
        "photo" to m.photo, "sticker" to m.sticker?.let { mapOf("id" to it) }, "reply" to m.reply?.let(::msgJson))

    // The "photo" part of a multipart body, stored under a new name and served back by URL
    private fun storePhoto(ex: HttpExchange, body: ByteArray): Map<String, Any> {
        val boundary = "--" + (ex.requestHeaders.getFirst("Content-Type") ?: "").substringAfter("boundary=", "\u0000")
        val part = String(body, Charsets.ISO_8859_1).split(boundary).firstOrNull { it.substringBefore("\r\n\r\n").contains("name=\"photo\"") }
            ?: throw Fail(400, "photo", "No photo part")
        val bytes = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        val image = ImageIO.read(ByteArrayInputStream(bytes)) ?: throw Fail(400, "photo", "Not an image")
        val name = "${++ids}.jpg"
        photos[name] = bytes
        return mapOf("url" to "$url/photo/$name", "width" to image.width, "height" to image.height)
    }

    private fun catImage(id: Int?): ByteArray {
        val cat = cats[id] ?: throw Fail(404, "not_found", "No such cat")
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color.decode(cat["color"] as String); fillRect(0, 0, 64, 64) }
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    // Queues the event for each recipient; connected streams send it at once, later ones replay it from Last-Event-ID
    private fun emit(to: Collection<Long>, name: String, data: (UserRec) -> Any) {
        for (userId in to) {
            val event = Event(++ids, userId, name, json.toJson(data(users[userId]!!)))
            events += event
            streams[userId]?.forEach { it.add(event) }
        }
        if (events.size > 1000) events.subList(0, events.size - 1000).clear()
    }

    private fun stream(ex: HttpExchange, me: UserRec) {
        val queue = LinkedBlockingQueue<Event>()
        val last = ex.requestHeaders.getFirst("Last-Event-ID")?.toLongOrNull()
        synchronized(this) {
            if (last != null) queue.addAll(events.filter { it.to == me.id && it.id > last })
            streams.getOrPut(me.id) { ArrayList() } += queue
        }
        ex.responseHeaders["Content-Type"] = "text/event-stream"
        ex.sendResponseHeaders(200, 0)
        try {
            ex.responseBody.use { out ->
                while (true) {
                    val e = queue.poll(10, TimeUnit.SECONDS)
                    out.write((if (e == null) ":\n\n" else "id: ${e.id}\nevent: ${e.name}\ndata: ${e.data}\n\n").toByteArray())
                    out.flush()
                }
            }
        } catch (e: Exception) {
            // the client went away or the server stopped
        } finally {
            synchronized(this) { streams[me.id]?.remove(queue) }
        }
    }

    private fun obj(body: ByteArray) = json.fromJson(String(body, Charsets.UTF_8).ifBlank { "{}" }) as? Map<*, *> ?: throw Fail(400, "json", "Not a JSON object")

    private fun long(value: Any?): Long = when (value) {
        is Double -> value.toLong()
        is String -> value.toLongOrNull() ?: 0
        else -> 0
    }

    private fun now() = System.currentTimeMillis() / 1000

    private fun send(ex: HttpExchange, status: Int, body: String) = send(ex, status, body.toByteArray(), "application/json; charset=utf-8")

    private fun send(ex: HttpExchange, status: Int, body: ByteArray, type: String) {
        ex.responseHeaders["Content-Type"] = type
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    companion object {
        private val OK = mapOf("ok" to true)

        /** Starts on a free localhost port, seeded from stubs/server/cats.json under [projectDir]. */
        @JvmStatic
        fun start(projectDir: File = File(".")): StandInServer = StandInServer(File(projectDir, "stubs/server/cats.json"))

        @JvmStatic
        fun main(args: Array<String>) {
            val server = start()
            println("Stand-in server: ${server.url} (run the client with -D${Misc.BASE_PATH_PROPERTY}=${server.url})")
            Thread.currentThread().join()
        }
    }
}
