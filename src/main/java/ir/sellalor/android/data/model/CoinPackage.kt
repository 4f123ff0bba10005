package ir.sellalor.android.data.model

import org.json.JSONObject

/** A coin top-up package. [organizationId] and [organizationName] are null when the package
 *  belongs to no organization. */
data class CoinPackage(
    val id: Long,
    val title: String,
    val coins: Int,
    val priceToman: Long,
    val compareAtPriceToman: Long?,
    val bonusTickets: Int,
    val sortOrder: Int,
    val organizationId: Long? = null,
    val organizationName: String? = null,
    val isActive: Boolean = true,
) {
    companion object {
        /**
         * optBoolean reads a missing key as false, so isActive checks presence first. Nullable ids
         * and prices use longOrNull rather than optLong, which gives 0 for a missing key.
         */
        fun fromJson(o: JSONObject) = CoinPackage(
            id = o.optLong("id"),
            title = o.optString("title"),
            coins = o.optInt("coins"),
            priceToman = o.optLong("priceToman"),
            compareAtPriceToman = o.longOrNull("compareAtPriceToman"),
            bonusTickets = o.optInt("bonusTickets"),
            sortOrder = o.optInt("sortOrder"),
            organizationId = o.longOrNull("organizationId"),
            organizationName = o.str("organizationName"),
            // A missing flag means the package is active.
            isActive = if (o.has("isActive")) o.optBoolean("isActive") else true,
        )
    }
}
