package ir.sellalor.android.core.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Thin suspend-friendly wrapper over [ApiClient.okHttp] that handles BASE_URL
 * failover per request. Returns the parsed JSON body (or null on network
 * failure) never making a synchronous call on the main thread.
 */
object Http {

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    suspend fun get(path: String): JSONObject? = request("GET", path, null)?.second

    suspend fun post(path: String, body: JSONObject? = null): JSONObject? =
        request("POST", path, body)?.second

    suspend fun put(path: String, body: JSONObject? = null): JSONObject? =
        request("PUT", path, body)?.second

    suspend fun delete(path: String): JSONObject? = request("DELETE", path, null)?.second

    /** Like [request] but public: reports the HTTP code alongside the body. */
    suspend fun requestWithStatus(
        method: String,
        path: String,
        body: JSONObject? = null
    ): Pair<Int, JSONObject?>? = request(method, path, body)

    private suspend fun request(
        method: String,
        path: String,
        body: JSONObject?
    ): Pair<Int, JSONObject?>? = withContext(Dispatchers.IO) {
        val baseUrl = ApiClient.resolveBaseUrl() ?: return@withContext null
        try {
            // The base URL never ends in a slash, so path should not start with one.
            val requestBuilder = Request.Builder().url("$baseUrl/$path")
            when (method) {
                "GET" -> requestBuilder.get()
                "DELETE" -> requestBuilder.delete()
                else -> requestBuilder.method(
                    method,
                    (body?.toString() ?: "").toRequestBody(jsonMedia)
                )
            }
            ApiClient.okHttp.newCall(requestBuilder.build()).execute().use { response ->
                val text = response.body?.string()
                // An empty or non-JSON body yields null JSON but still returns the status code.
                val json = text?.let { runCatching { JSONObject(it) }.getOrNull() }
                response.code to json
            }
        } catch (e: Exception) {
            // Null means no response at all, which differs from (code, null).
            null
        }
    }
}
