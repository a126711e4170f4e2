// Stand-in for the sticker service (an outside server that can't be had): makes avatar layers from
// an uploaded selfie (POST /api/process, multipart part "file", an image/jpeg) and draws a plain PNG
// of the asked size for a sticker url (GET /api/png/<layers>?size=<px>), filled with the skin colour
// of the layers. It listens on a free localhost port; the app reaches it when the system property
// "ellato.sticker.server" is set to its url.
package io.ellato.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import javax.imageio.ImageIO

class StickerServiceStandIn : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String
        get() = "http://localhost:${server.address.port}"

    init {
        server.createContext("/api/process") { process(it) }
        server.createContext("/api/png/") { png(it) }
        server.start()
    }

    override fun close() {
        server.stop(0)
    }

    /** Layers "skin-<rrggbb>;face-<w>x<h>": the mean colour and the size of the photo. */
    private fun process(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty()
        if (exchange.requestMethod != "POST" || !query.contains("user_id=")) {
            return reply(exchange, 400, "text/plain", "bad request".toByteArray())
        }
        val contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val boundary = contentType.substringAfter("boundary=", "")
        val part = filePart(exchange.requestBody.readBytes(), boundary)
            ?: return reply(exchange, 400, "text/plain", "no file part".toByteArray())
        if (!part.first.contains("Content-Type: image/jpeg", ignoreCase = true)) {
            return reply(exchange, 415, "text/plain", "not a jpeg".toByteArray())
        }
        val photo = ImageIO.read(ByteArrayInputStream(part.second))
            ?: return reply(exchange, 422, "text/plain", "unreadable photo".toByteArray())
        var r = 0L
        var g = 0L
        var b = 0L
        for (y in 0 until photo.height) for (x in 0 until photo.width) {
            val c = photo.getRGB(x, y)
            r += (c shr 16) and 0xff
            g += (c shr 8) and 0xff
            b += c and 0xff
        }
        val n = photo.width.toLong() * photo.height
        val skin = String.format("%02x%02x%02x", r / n, g / n, b / n)
        val json = "{\"layers\":\"skin-$skin;face-${photo.width}x${photo.height}\"}"
        reply(exchange, 200, "application/json", json.toByteArray())
    }

    private fun png(exchange: HttpExchange) {
        val layers = URLDecoder.decode(exchange.requestURI.rawPath.removePrefix("/api/png/"), "UTF-8")
        val size = exchange.requestURI.rawQuery.orEmpty().substringAfter("size=", "").substringBefore('&').toIntOrNull()
        if (size == null || size <= 0 || size > 4096 || layers.isEmpty()) {
            return reply(exchange, 400, "text/plain", "bad sticker".toByteArray())
        }
        val skin = layers.split(';').firstOrNull { it.startsWith("skin-") }?.removePrefix("skin-")
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        val graphics = image.createGraphics()
        graphics.color = Color(skin?.toIntOrNull(16) ?: 0x808080)
        graphics.fillOval(0, 0, size, size)
        graphics.dispose()
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        reply(exchange, 200, "image/png", out.toByteArray())
    }

    /** Headers and bytes of the multipart part named "file". */
    private fun filePart(body: ByteArray, boundary: String): Pair<String, ByteArray>? {
        if (boundary.isEmpty()) return null
        val text = String(body, Charsets.ISO_8859_1)
        for (chunk in text.split("--$boundary")) {
            val headerEnd = chunk.indexOf("\r\n\r\n")
            if (headerEnd < 0) continue
            val headers = chunk.substring(0, headerEnd)
            if (headers.contains("name=\"file\"")) {
                return headers to chunk.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            }
        }
        return null
    }

    private fun reply(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
