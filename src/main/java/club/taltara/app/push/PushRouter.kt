/*
 * Checks that push URLs point at the configured site and makes relative links absolute against it.
 * The site is reduced once to a lowercase scheme-and-host origin with a root path. Both public
 * methods end in isSiteUri, which requires a matching scheme, host and effective port and no user
 * info.
 */
package club.taltara.app.push

import java.net.URI
import java.util.Locale

class PushRouter(siteUrl: String) {
    private val site = siteOrigin(siteUrl)

    fun isSiteUrl(value: String?): Boolean {
        if (value.isNullOrBlank()) return false
        val uri = try { URI(value) } catch (e: Exception) { return false }
        return isSiteUri(uri)
    }

    fun destination(value: String?): String? {
        val raw = value?.trim().orEmpty()
        if (raw.isEmpty()) return null
        // A relative value such as "news/1" resolves under the root path, while an absolute URL
        // stays as it is and must still pass isSiteUri.
        val uri = try { site.resolve(raw) } catch (e: Exception) { return null }
        return if (isSiteUri(uri)) uri.toString() else null
    }

    private fun isSiteUri(uri: URI): Boolean {
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return false
        if (scheme != "https" && scheme != "http") return false
        if (scheme != site.scheme) return false
        if (uri.host?.lowercase(Locale.ROOT) != site.host) return false
        if (uri.userInfo != null) return false
        return effectivePort(uri) == effectivePort(site)
    }

    companion object {
        fun siteOrigin(value: String): URI {
            val uri = URI(value)
            val scheme = uri.scheme?.lowercase(Locale.ROOT)
                ?: throw IllegalArgumentException("site url without scheme")
            val host = uri.host?.lowercase(Locale.ROOT)
                ?: throw IllegalArgumentException("site url without host")
            return URI(scheme, null, host, uri.port, "/", null, null)
        }

        private fun effectivePort(uri: URI): Int = when {
            uri.port >= 0 -> uri.port
            uri.scheme == "https" -> 443
            else -> 80
        }
    }
}
