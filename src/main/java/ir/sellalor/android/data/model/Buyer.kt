/*
 * Represents a buyer read from a JSON object, with fromJson mapping one key to each field.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

data class Buyer(
    val userId: Long,
    val name: String?,
    val mobile: String?,
    val lastDisplayName: String?,
    val purchaseCount: Int,
) {
    companion object {
        /**
         * optLong and optInt give 0 for a missing userId or purchaseCount instead of throwing.
         */
        fun fromJson(o: JSONObject) = Buyer(
            userId = o.optLong("userId"),
            name = o.str("name"),
            mobile = o.str("mobile"),
            lastDisplayName = o.str("lastDisplayName"),
            purchaseCount = o.optInt("purchaseCount"),
        )
    }
}
