/*
 * Holds one organization's owner, plan, branding, subscription, receipt and bot settings as an
 * immutable value. The companion's fromJson builds it from a JSON object, reading each field by
 * its key name.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

data class Organization(
    val id: Long, val name: String, val slug: String,
    val ownerUserId: Long, val ownerName: String?, val ownerMobile: String?,
    val planId: Long, val planName: String?,
    val logoUrl: String?, val faviconUrl: String?, val primaryColor: String?,
    val supportPhone: String?, val isActive: Boolean, val subscriptionExpireDate: String?,
    val memberCount: Int,
    val receiptHeader: String?, val receiptFooter: String?,
    val receiptTemplate: String?,
    val autoBuyFeePerCode: Int, val botEnabled: Boolean, val lowCoinAlertThreshold: Long?
) {
    companion object {
        /**
         * Absent keys fall back to org.json defaults: 0 for the numbers, false for isActive and an
         * empty string for name and slug. botEnabled instead defaults to true.
         * lowCoinAlertThreshold is checked first, so an absent or JSON-null key gives null rather
         * than 0. This keeps "no threshold" distinct from a threshold of zero.
         */
        fun fromJson(o: JSONObject) = Organization(
            id = o.optLong("id"), name = o.optString("name"), slug = o.optString("slug"),
            ownerUserId = o.optLong("ownerUserId"), ownerName = o.str("ownerName"), ownerMobile = o.str("ownerMobile"),
            planId = o.optLong("planId"), planName = o.str("planName"),
            logoUrl = o.str("logoUrl"), faviconUrl = o.str("faviconUrl"), primaryColor = o.str("primaryColor"),
            supportPhone = o.str("supportPhone"), isActive = o.optBoolean("isActive"),
            subscriptionExpireDate = o.str("subscriptionExpireDate"), memberCount = o.optInt("memberCount"),
            receiptHeader = o.str("receiptHeader"), receiptFooter = o.str("receiptFooter"),
            receiptTemplate = o.str("receiptTemplate"),
            autoBuyFeePerCode = o.optInt("autoBuyFeePerCode"), botEnabled = o.optBoolean("botEnabled", true),
            lowCoinAlertThreshold = if (o.has("lowCoinAlertThreshold") && !o.isNull("lowCoinAlertThreshold")) o.optLong("lowCoinAlertThreshold") else null
        )
    }
}
