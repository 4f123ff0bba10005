/*
 * Describes membership in one organization, parsed from JSON.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

data class Membership(
    val organizationId: Long,
    val organizationName: String?,
    val organizationSlug: String?,
    val memberRole: String?,
    val botEnabled: Boolean,
) {
    companion object {
        /**
         * Optional text fields become null when absent, null or blank; botEnabled defaults to true
         * when missing.
         */
        fun fromJson(o: JSONObject) = Membership(
            organizationId = o.optLong("organizationId"),
            organizationName = o.str("organizationName"),
            organizationSlug = o.str("organizationSlug"),
            memberRole = o.str("memberRole"),
            botEnabled = o.optBoolean("botEnabled", true),
        )
    }
}
