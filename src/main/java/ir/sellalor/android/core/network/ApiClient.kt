package ir.sellalor.android.core.network

import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Single OkHttp client with a persistent cookie jar and automatic BASE_URL
 * fallback.
 *
 * Cookies survive an app restart via [PersistentCookieJar]. Call [init]
 * once before any network request happens.
 */
object ApiClient {

    private var cookieJar: CookieJar? = null

    private var persistentJar: PersistentCookieJar? = null

    /**
     * Built on first access with whatever jar is set then, so init must run before this; otherwise
     * an in-memory jar is used for the process lifetime.
     */
    val okHttp: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .cookieJar(cookieJar ?: InMemoryCookieJar())
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /** Initialise the persistent cookie store. Call once with the app context. */
    fun init(context: Context) {
        val jar = PersistentCookieJar(context.applicationContext)
        persistentJar = jar
        cookieJar = jar
    }

    /** Clears all persisted session cookies (call on explicit logout). */
    fun clearCookies(): Unit? = persistentJar?.clear()

    /**
     * Trailing slashes are stripped so that "$base/path" has exactly one slash, and blank entries
     * are dropped.
     */
    private val candidateBaseUrls: List<String> = listOf("https://app.example", System.getProperty("sellalor.api.url", ""))
        .map { it.trim().trimEnd('/') }
        .filter { it.isNotEmpty() }

    @Volatile
    private var resolvedBaseUrl: String? = null

    /**
     * Returns a reachable base URL, probing [candidateBaseUrls] in order the
     * first time (and on [forceRefresh] = true). Returns null if nothing is
     * reachable.
     */
    suspend fun resolveBaseUrl(forceRefresh: Boolean = false): String? = withContext(Dispatchers.IO) {
        if (!forceRefresh) resolvedBaseUrl?.let { return@withContext it }
        val working = candidateBaseUrls.firstOrNull { ping(it) }
        // A failed probe leaves any earlier cached URL in place.
        if (working != null) resolvedBaseUrl = working
        working
    }

    private fun ping(baseUrl: String): Boolean = try {
        val request = Request.Builder().url("$baseUrl/api/auth/me").build()
        // Any HTTP response, even 401 or 500, counts as reachable; only an exception such as a
        // connect failure or a 4 s connect timeout marks a candidate down.
        okHttp.newCall(request).execute().use { true }
    } catch (_: Exception) {
        false
    }
}
