/*
 * Builds a Contact from a JSON object; a missing id, name or mobile falls back to org.json's 0 or
 * empty-string defaults, while creationDate goes through str.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

data class Contact(
    val id: Long,
    val name: String,
    val mobile: String,
    val creationDate: String?,
) {
    companion object {
        fun fromJson(o: JSONObject) = Contact(
            id = o.optLong("id"),
            name = o.optString("name"),
            mobile = o.optString("mobile"),
            creationDate = o.str("creationDate"),
        )
    }
}
