/*
 * Parses an operator object into a user id, which optLong turns to 0 when missing, and an optional
 * name.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

data class RaffleOperator(
    val userId: Long,
    val name: String?,
) {
    companion object {
        fun fromJson(o: JSONObject) = RaffleOperator(
            userId = o.optLong("userId"),
            name = o.str("name"),
        )
    }
}
