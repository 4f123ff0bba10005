package ir.sellalor.android.data.model

import org.json.JSONObject

/**
 * Auto-buy attention counts: pending requests and refunds; [total] is their sum.
 */
data class AutoBuyAttention(val requests: Int, val refunds: Int) {
    /**
     * Computed on each read and left out of equals. For example, 3 requests and 2 refunds give 5.
     */
    val total: Int get() = requests + refunds

    companion object {
        fun fromJson(o: JSONObject) = AutoBuyAttention(
            requests = o.optInt("requests"), refunds = o.optInt("refunds")
        )
    }
}
