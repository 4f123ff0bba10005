/*
 * Builds an organization member record from JSON; name and mobile become null when absent, null or
 * blank, and a missing isActive reads as false.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

data class Member(
    val id: Long,
    val userId: Long,
    val name: String?,
    val mobile: String?,
    val role: String,
    val isActive: Boolean,
) {
    companion object {
        fun fromJson(o: JSONObject) = Member(
            id = o.optLong("id"),
            userId = o.optLong("userId"),
            name = o.str("name"),
            mobile = o.str("mobile"),
            role = o.optString("role"),
            isActive = o.optBoolean("isActive"),
        )
    }
}
