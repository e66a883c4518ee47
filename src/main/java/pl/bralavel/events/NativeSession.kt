/*
 * Registers this installation with the server's native session endpoint and works out where the
 * app should navigate next. authenticateInstallation loads or creates a persisted installation ID
 * and posts it, with the WebView's existing cookies, on the IO dispatcher. It then passes the
 * status and Location header to nativeSessionDestination, which accepts only a same-origin
 * redirect. Response cookies, plus a platform cookie, go back into the shared CookieManager and
 * are flushed before the destination is returned.
 */
package pl.bralavel.events

import android.content.Context
import android.webkit.CookieManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

@Throws(IOException::class, URISyntaxException::class)
fun nativeSessionDestination(startUrl: String, status: Int, location: String?): String {
    // Only 302 and 303 count as redirects; any other status keeps the start URL.
    if (status != HttpURLConnection.HTTP_MOVED_TEMP && status != HttpURLConnection.HTTP_SEE_OTHER) return startUrl
    if (location.isNullOrBlank()) return startUrl
    val origin = URI(startUrl)
    val redirect = try {
        URI("$startUrl/native/session").resolve(URI(location))
    } catch (error: IllegalArgumentException) {
        throw IOException("Invalid native session redirect", error)
    } catch (error: URISyntaxException) {
        throw IOException("Invalid native session redirect", error)
    }

    // Effective port, falling back to the scheme's default when none is given.
    fun port(uri: URI): Int =
        if (uri.port >= 0) uri.port else when (uri.scheme?.lowercase()) { "https" -> 443; "http" -> 80; else -> -1 }

    val sameOrigin = redirect.host != null &&
        redirect.rawUserInfo == null &&
        redirect.scheme.equals(origin.scheme, true) &&
        redirect.host.equals(origin.host, true) &&
        port(redirect) == port(origin)
    if (!sameOrigin) {
        throw IOException("Native session redirect must stay on the Rails origin")
    }
    return redirect.toString()
}

suspend fun authenticateInstallation(context: Context, startUrl: String): String {
    val endpoint = "$startUrl/native/session"
    val cookies = CookieManager.getInstance().apply { setAcceptCookie(true) }
    val cookiesForRequest = cookies.getCookie(endpoint)
    val (responseCookies, destination) = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences("native_installation", Context.MODE_PRIVATE)
        // The lock stops two concurrent callers from each generating and saving a different ID,
        // and the synchronous commit() turns a failed write into an IOException.
        val installationId = synchronized(prefs) {
            prefs.getString("installation_id", null) ?: UUID.randomUUID().toString().also {
                if (!prefs.edit().putString("installation_id", it).commit()) throw IOException("Unable to save installation ID")
            }
        }
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            // The redirect is read rather than followed, so its Location can be checked and its
            // Set-Cookie headers captured.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            cookiesForRequest?.let { connection.setRequestProperty("Cookie", it) }
            val body = "installation_id=${URLEncoder.encode(installationId, "UTF-8")}".toByteArray()
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            val status = connection.responseCode
            if (status !in 200..299 && status != HttpURLConnection.HTTP_MOVED_TEMP && status != HttpURLConnection.HTTP_SEE_OTHER)
                throw IOException("Native session returned HTTP $status")
            val destination = nativeSessionDestination(startUrl, status, connection.getHeaderField("Location"))
            // Header names are matched case-insensitively, and the status line's null key never
            // matches.
            connection.headerFields.filterKeys { it.equals("Set-Cookie", true) }.values.flatten() to destination
        } finally {
            connection.disconnect()
        }
    }
    // Each setCookie call is awaited through its callback, so a failed store stops the loop before
    // flush.
    responseCookies
        .plus("kuse_native_platform=android; Path=/")
        .forEach { cookie ->
            val stored = suspendCancellableCoroutine<Boolean> { continuation ->
                cookies.setCookie(endpoint, cookie) { continuation.resume(it) }
            }
            if (!stored) throw IOException("Unable to store native session cookie")
        }
    withContext(Dispatchers.IO) { cookies.flush() }
    return destination
}
