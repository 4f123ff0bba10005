/*
 * Wraps the organization contacts endpoints as suspend calls over Http: listing with an optional
 * search, single add, update and delete, batch delete and bulk import. Each write builds a JSON
 * body and turns the response into an ApiResult through asResult, while listing and import also
 * read the response's value payload.
 */
package ir.sellalor.android.data.contact

import ir.sellalor.android.core.network.ApiResult
import ir.sellalor.android.core.network.Http
import ir.sellalor.android.core.network.asResult
import ir.sellalor.android.core.network.valueArray
import ir.sellalor.android.core.network.valueObject
import ir.sellalor.android.data.model.Contact
import ir.sellalor.android.data.model.ImportStats
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

object ContactApi {

    /** GET /api/org/contacts - لیست مخاطبین سازمان. */
    suspend fun contacts(search: String? = null): List<Contact> {
        // A null or blank search adds no query string; otherwise the term is URL-encoded, so "ali
        // reza" becomes "?search=ali+reza".
        val q = search?.takeIf { it.isNotBlank() }?.let { "?search=${URLEncoder.encode(it, "UTF-8")}" } ?: ""
        val j = Http.get("api/org/contacts$q")
        // An empty list comes back when the response has no value array.
        val arr = j.valueArray() ?: return emptyList()
        // Array entries that are not JSON objects are skipped instead of failing the whole list.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(Contact::fromJson) }
    }

    /** POST /api/org/contacts - افزودن مخاطب. */
    suspend fun add(name: String, mobile: String): ApiResult {
        val body = JSONObject().put("name", name).put("mobile", mobile)
        return Http.post("api/org/contacts", body).asResult()
    }

    /** PUT /api/org/contacts/{id} - ویرایش مخاطب. */
    suspend fun update(id: Long, name: String, mobile: String): ApiResult {
        val body = JSONObject().put("name", name).put("mobile", mobile)
        return Http.put("api/org/contacts/$id", body).asResult()
    }

    /** DELETE /api/org/contacts/{id} - حذف تکی. */
    suspend fun delete(id: Long): ApiResult = Http.delete("api/org/contacts/$id").asResult()

    /** POST /api/org/contacts/delete-batch - حذف گروهی. */
    suspend fun deleteBatch(ids: List<Long>): ApiResult {
        // The ids go out as a JSON array of numbers, for example [3, 7].
        val body = JSONObject().put("ids", JSONArray(ids))
        return Http.post("api/org/contacts/delete-batch", body).asResult()
    }

    /**
     * POST /api/org/contacts/import - ایمپورت گروهی.
     * [items] لیست جفت‌های "name" و "mobile".
     */
    suspend fun import(items: List<Pair<String, String>>, nameMode: String): Pair<ApiResult, ImportStats?> {
        val arr = JSONArray()
        items.forEach { (name, mobile) ->
            arr.put(JSONObject().put("name", name).put("mobile", mobile))
        }
        val body = JSONObject().put("items", arr).put("nameMode", nameMode)
        val r = Http.post("api/org/contacts/import", body)
        // The one response gives both results: its status through asResult and, when a value
        // object is present, the import statistics, otherwise null.
        return r.asResult() to r.valueObject()?.let(ImportStats::fromJson)
    }
}
