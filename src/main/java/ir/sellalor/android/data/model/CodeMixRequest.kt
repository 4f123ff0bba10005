/*
 * Carries requested pair and triple code counts, checks them against a quantity, and turns them
 * into JSON.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

// ══════════════════════════════════════════════════════════════
//  DATA MODELS
// ══════════════════════════════════════════════════════════════

data class CodeMixRequest(
    val pairCount: Int = 0,
    val tripleCount: Int = 0,
) {
    /**
     * Summing as Long avoids Int overflow; for example, 3 pairs plus 2 triples passes for quantity
     * 5 but fails for 4.
     */
    fun isValid(quantity: Int): Boolean =
        pairCount >= 0 && tripleCount >= 0 && pairCount.toLong() + tripleCount <= quantity
    fun toJson(): JSONObject = JSONObject().apply {
        put("pairCount", pairCount); put("tripleCount", tripleCount)
    }
}
