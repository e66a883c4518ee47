// Stands in for the events Rails site (https://app.events.example): native session, public events API and static files.
package rails

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/**
 * Serves a fake site on a random loopback port once start() binds it, so url is only meaningful
 * after that. A POST to /native/session with a non-blank installation_id form field gets a random
 * token cookie, kept in memory until stop, and a 303 redirect to /events. A GET on the events API
 * returns the contents of dataFile only when a cookie carries a known token. Any other GET serves
 * a file from publicDir, using index.html for directories, and gives 404 for a missing path or one
 * outside that folder.
 */
class RailsStandIn(private val dataFile: File, private val publicDir: File) {
    private val server = HttpServer.create()
    private val sessions = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    // Installation ids that were given a session.
    val installations: Collection<String> get() = sessions.values.toList()

    init {
        server.createContext("/native/session", ::session)
        server.createContext("/events/api/v1/public_events", ::publicEvents)
        server.createContext("/", ::file)
    }

    fun start() = apply {
        server.bind(InetSocketAddress("127.0.0.1", 0), 0)
        server.start()
    }

    fun stop() = server.stop(0)

    private fun session(exchange: HttpExchange): Unit = exchange.use {
        if (it.requestMethod != "POST") return it.reply(405)
        val form = it.requestBody.readBytes().toString(Charsets.UTF_8).split('&').filter(String::isNotEmpty).associate { pair ->
            URLDecoder.decode(pair.substringBefore('='), "UTF-8") to URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        }
        val installationId = form["installation_id"]?.takeIf(String::isNotBlank) ?: return it.reply(422)
        val token = ByteArray(24).also(random::nextBytes).let(Base64.getUrlEncoder().withoutPadding()::encodeToString)
        sessions[token] = installationId
        it.responseHeaders.add("Set-Cookie", "$SESSION_COOKIE=$token; Path=/; HttpOnly")
        it.responseHeaders.add("Location", "$url/events")
        it.reply(303)
    }

    private fun publicEvents(exchange: HttpExchange): Unit = exchange.use {
        if (it.requestMethod != "GET") return it.reply(405)
        val tokens = it.requestHeaders["Cookie"].orEmpty().flatMap { header -> header.split(';') }
            .map(String::trim).filter { cookie -> cookie.startsWith("$SESSION_COOKIE=") }
            .map { cookie -> cookie.substringAfter('=') }
        if (tokens.none(sessions::containsKey)) return it.reply(401)
        it.reply(200, "application/json; charset=utf-8", dataFile.readBytes())
    }

    private fun file(exchange: HttpExchange): Unit = exchange.use {
        if (it.requestMethod != "GET") return it.reply(405)
        val root = publicDir.canonicalFile
        var target = File(root, it.requestURI.path).canonicalFile
        if (target.isDirectory) target = File(target, "index.html")
        if (!target.path.startsWith(root.path + File.separator) || !target.isFile) return it.reply(404)
        it.reply(200, CONTENT_TYPES[target.extension.lowercase()] ?: "application/octet-stream", target.readBytes())
    }

    private fun HttpExchange.reply(status: Int, contentType: String? = null, body: ByteArray = ByteArray(0)) {
        contentType?.let { responseHeaders.set("Content-Type", it) }
        sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) responseBody.write(body)
    }

    private companion object {
        const val SESSION_COOKIE = "_events_session"
        val CONTENT_TYPES = mapOf(
            "html" to "text/html; charset=utf-8",
            "json" to "application/json; charset=utf-8",
            "png" to "image/png",
            "jpg" to "image/jpeg",
            "css" to "text/css; charset=utf-8",
            "js" to "text/javascript; charset=utf-8",
        )
    }
}
