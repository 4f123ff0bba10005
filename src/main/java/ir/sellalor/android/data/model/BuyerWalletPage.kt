/*
 * Parses one page of buyer wallets together with a total count.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

/**
 * totalCount is read apart from items, so it can differ from items.size, for example 20 items with
 * a totalCount of 135.
 */
data class BuyerWalletPage(val items: List<BuyerWallet>, val totalCount: Int) {
    companion object {
        fun fromJson(o: JSONObject) = BuyerWalletPage(
            // Entries that are not JSON objects are skipped
            items = o.optJSONArray("items")?.let { arr ->
                List(arr.length()) { i -> arr.optJSONObject(i)?.let { BuyerWallet.fromJson(it) } }.filterNotNull()
            } ?: emptyList(),
            totalCount = o.optInt("totalCount"),
        )
    }
}
