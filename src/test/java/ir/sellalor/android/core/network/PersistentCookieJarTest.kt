/*
 * Checks that cookies saved by one PersistentCookieJar are read back by a new instance on the same
 * context. It also checks that an expired cookie is not returned and that clear() empties what
 * later instances load.
 */
package ir.sellalor.android.core.network

import androidx.test.core.app.ApplicationProvider
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PersistentCookieJarTest {
    private val url = "http://127.0.0.1:8080/api/auth/me".toHttpUrl()

    @Test
    fun cookiesSurviveANewInstanceUntilClearedOrExpired() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The expiry is one second in the past, so this cookie is already expired when it is
        // saved.
        val expired = Cookie.Builder().name("old").value("1").hostOnlyDomain("127.0.0.1")
            .expiresAt(System.currentTimeMillis() - 1000).build()
        PersistentCookieJar(ctx).saveFromResponse(url, listOf(Cookie.parse(url, "session=abc; Path=/")!!, expired))

        val restored = PersistentCookieJar(ctx).loadForRequest(url)
        assertEquals(listOf("session" to "abc"), restored.map { it.name to it.value })

        PersistentCookieJar(ctx).clear()
        assertTrue(PersistentCookieJar(ctx).loadForRequest(url).isEmpty())
    }
}
