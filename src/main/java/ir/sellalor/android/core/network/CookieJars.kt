package ir.sellalor.android.core.network

import android.content.Context
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import org.json.JSONArray
import org.json.JSONObject

/** Cookies for the process lifetime only; used when [ApiClient.init] was never called. */
open class InMemoryCookieJar : CookieJar {
    protected val cookies = mutableListOf<Cookie>()

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        this.cookies.removeAll { old -> cookies.any { it.name == old.name && it.domain == old.domain && it.path == old.path } }
        this.cookies += cookies.filter { it.expiresAt >= System.currentTimeMillis() }
        changed()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        if (cookies.removeAll { it.expiresAt < now }) changed()
        return cookies.filter { it.matches(url) }
    }

    @Synchronized
    fun clear() {
        cookies.clear()
        changed()
    }

    protected open fun changed() {}
}

/**
 * Cookies kept in SharedPreferences so the session survives an app restart; expired ones are
 * dropped when read.
 */
class PersistentCookieJar(context: Context) : InMemoryCookieJar() {
    private val prefs = context.getSharedPreferences("cookies", Context.MODE_PRIVATE)

    init {
        val saved = JSONArray(prefs.getString(KEY, "[]"))
        for (i in 0 until saved.length()) {
            val o = saved.getJSONObject(i)
            val url = HttpUrl.Builder().scheme("https").host(o.getString("domain")).build()
            // The text keeps "expires" for persistent cookies, so expired ones drop out on the next load.
            cookies += Cookie.parse(url, o.getString("cookie")) ?: continue
        }
    }

    override fun changed() {
        val arr = JSONArray()
        for (c in cookies) {
            arr.put(JSONObject().put("domain", c.domain).put("cookie", c.toString()))
        }
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    private companion object {
        const val KEY = "cookies"
    }
}
