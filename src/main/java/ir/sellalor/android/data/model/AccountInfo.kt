/*
 * Carries an account's identity, role, verification flag and permission codes, read from a JSON
 * object.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

data class AccountInfo(
    val id: Long,
    val name: String?,
    val mobile: String?,
    val roleId: Long,
    val isVerified: Boolean,
    val permissions: List<Int>
) {
    companion object {
        /**
         * A missing id or roleId becomes 0 and a missing isVerified becomes false. If permissions
         * is missing or is not an array, the list is empty.
         */
        fun fromJson(o: JSONObject) = AccountInfo(
            id = o.optLong("id"),
            name = o.str("name"),
            mobile = o.str("mobile"),
            roleId = o.optLong("roleId"),
            isVerified = o.optBoolean("isVerified"),
            permissions = o.optJSONArray("permissions")?.intList() ?: emptyList()
        )
    }
}
