/*
 * Plain JUnit tests, with no Android runtime, of the pure rules behind push handling. They check
 * which URLs count as the site and how click extras resolve to a site URL. They also check how
 * repeated message keys are dropped, how permission state maps to a status string, and how the
 * token payload is written as JSON.
 */
package club.taltara.app.push

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the push jobs rest on: routing, click values, dedupe, permission status, payload. */
class PushRulesTest {
    private val router = PushRouter("https://site.example")

    @Test
    fun routerAcceptsOnlyTheSiteOrigin() {
        // Only the exact https origin counts: case is ignored and the default port is allowed.
        // Another scheme, a longer host, another port, user info or a relative path is rejected,
        // and a base without a scheme throws.
        assertTrue(router.isSiteUrl("HTTPS://SITE.EXAMPLE:443/a"))
        assertFalse(router.isSiteUrl("http://site.example/a"))
        assertFalse(router.isSiteUrl("https://site.example.evil.example/a"))
        assertFalse(router.isSiteUrl("https://site.example:8443/a"))
        assertFalse(router.isSiteUrl("https://user@site.example/a"))
        assertFalse(router.isSiteUrl("/a"))
        assertThrows(IllegalArgumentException::class.java) { PushRouter("site.example") }
    }

    @Test
    fun routerResolvesRelativePathsAgainstTheSite() {
        // Values are trimmed and resolved against the site root. Protocol-relative, javascript:
        // and blank values give null.
        assertEquals("https://site.example/news/1", router.destination(" /news/1 "))
        assertEquals("https://site.example/news?id=2", router.destination("news?id=2"))
        assertNull(router.destination("//evil.example/x"))
        assertNull(router.destination("javascript:alert(1)"))
        assertNull(router.destination(" "))
    }

    @Test
    fun clickValuesPreferBridgeAndTreatBlanksAsNone() {
        // The first non-blank of the four url values wins, trimmed (/a over /b), and the last two
        // are kept as the ids. resolve keeps the resolved URL and only the first id.
        val raw = PushClick.fromValues(" /a ", "  ", null, "/b", "fcm-mid", "fcm-id")
        assertEquals(PushClick.Raw("/a", "fcm-mid", "fcm-id"), raw)
        assertEquals(PushClick.Target("https://site.example/a", "fcm-mid"), PushClick.resolve(router, raw))
        val bare = PushClick.fromValues(null, null, null, "/b", null, null)
        assertEquals("https://site.example/b", PushClick.resolve(router, bare)?.identifier)
        // An off-site URL resolves to null, and a click whose url values are all blank has no
        // target.
        assertNull(PushClick.resolve(router, PushClick.Raw("https://evil.example/", "m", null)))
        assertFalse(PushClick.hasTarget(PushClick.fromValues(" ", "m", "i", null, null, null)))
    }

    @Test
    fun recentKeysDropRepeatsWithinWindowAndForgetOldest() {
        // Capacity 2 with a 1 s window. A trimmed repeat at 999 ms is dropped, but at 1 000 ms it
        // counts as new. Blank keys are always accepted. Once b and c fill both slots, a is
        // forgotten and accepted again, while c is still remembered.
        val keys = RecentKeys(capacity = 2, windowMs = 1_000)
        assertTrue(keys.accept("a", 0))
        assertFalse(keys.accept(" a ", 999))
        assertTrue(keys.accept("a", 1_000))
        assertTrue(keys.accept(" ", 1_000))
        assertTrue(keys.accept(" ", 1_000))
        keys.accept("b", 1_000)
        keys.accept("c", 1_000)
        assertTrue(keys.accept("a", 1_001))
        assertFalse(keys.accept("c", 1_001))
    }

    @Test
    fun permissionStatusFollowsGrantSettingAndRequest() {
        // With the first flag set, the second decides between authorized and denied. With it
        // clear, the third flag turns notDetermined into denied.
        assertEquals("authorized", PushPermission.status(true, true, false))
        assertEquals("denied", PushPermission.status(true, false, false))
        assertEquals("notDetermined", PushPermission.status(false, true, false))
        assertEquals("denied", PushPermission.status(false, true, true))
    }

    @Test
    fun payloadEscapesValuesAndLeavesOutBlankToken() {
        assertEquals("{\"status\":\"denied\",\"platform\":\"android\"}", pushTokenPayload("denied", " "))
        assertEquals(
            "{\"status\":\"authorized\",\"token\":\"a\\\"b\\\\c\\n\\u0001\",\"platform\":\"android\"}",
            pushTokenPayload("authorized", "a\"b\\c\n\u0001"),
        )
    }
}
