/*
 * Builds an immutable SellResult from one sale response JSON object through fromJson. Numeric and
 * plain-string fields fall back to org.json defaults when absent. The nullable description,
 * timestamp and receipt texts are read through str.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

data class SellResult(
    val purchaseId:       Long,
    val assignedCodes:    List<Int>,
    val raffleName:       String,
    val buyerName:        String,
    val buyerMobile:      String,
    val description:      String?,
    val soldAt:           String?,
    //Receipt header/footer/template texts; null when the server omits them.
    val receiptHeader:    String? = null,
    val receiptFooter:    String? = null,
    val receiptTemplate:  String? = null
) {
    companion object {
        /**
         * A missing purchaseId becomes 0, and raffleName, buyerName and buyerMobile become empty
         * strings rather than null. A missing assignedCodes array yields an empty list.
         */
        fun fromJson(o: JSONObject) = SellResult(
            purchaseId       = o.optLong("purchaseId"),
            assignedCodes    = o.optJSONArray("assignedCodes")?.intList() ?: emptyList(),
            raffleName       = o.optString("raffleName"),
            buyerName        = o.optString("buyerName"),
            buyerMobile      = o.optString("buyerMobile"),
            description      = o.str("description"),
            soldAt           = o.str("soldAt"),
            receiptHeader    = o.str("receiptHeader"),
            receiptFooter    = o.str("receiptFooter"),
            receiptTemplate  = o.str("receiptTemplate")
        )
    }
}
