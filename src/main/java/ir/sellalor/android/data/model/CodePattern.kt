package ir.sellalor.android.data.model

import kotlin.random.Random
import org.json.JSONObject

/**
 * A raffle's code composition: one pair (two equal digits) per [pairEvery] codes and one triple per
 * [tripleEvery] codes; [pairMin]/[tripleMin] is the smallest purchase that gets them, [pairMax]/
 * [tripleMax] the most a purchase gets. 0 = off everywhere. The order of the properties matters:
 * the editor copies them by position.
 */
data class CodePattern(
    val enabled: Boolean = false,
    val pairEvery: Int = 0,
    val pairMin: Int = 0,
    val pairMax: Int = 0,
    val tripleEvery: Int = 0,
    val tripleMin: Int = 0,
    val tripleMax: Int = 0,
) {
    /** No triples under 3 digits; no pattern at all under 2. */
    fun forDigits(digits: Int): CodePattern = when {
        digits < 2 -> CodePattern()
        digits < 3 -> copy(tripleEvery = 0, tripleMin = 0, tripleMax = 0)
        else -> this
    }

    /** Nothing negative, and the two ratios together ask for no more than one code per code. */
    fun isValid(): Boolean {
        if (listOf(pairEvery, pairMin, pairMax, tripleEvery, tripleMin, tripleMax).any { it < 0 }) return false
        if (pairEvery == 0 || tripleEvery == 0) return true
        // 1/pairEvery + 1/tripleEvery <= 1
        return pairEvery.toLong() + tripleEvery <= pairEvery.toLong() * tripleEvery
    }

    /** The floor of quantity / every is guaranteed; the remainder wins one more by chance. */
    fun request(quantity: Int, digits: Int): CodeMixRequest {
        val p = forDigits(digits)
        if (!p.enabled || quantity <= 0) return CodeMixRequest()
        val pairs = share(quantity, p.pairEvery, p.pairMin, p.pairMax, draw(quantity, p.pairEvery))
        val triples = share(quantity, p.tripleEvery, p.tripleMin, p.tripleMax, draw(quantity, p.tripleEvery))
        return CodeMixRequest(pairs, triples.coerceAtMost(quantity - pairs))
    }

    /** What [request] can give: pairs and triples, each floor..floor+1, capped. */
    fun requestBounds(quantity: Int, digits: Int): Pair<IntRange, IntRange> {
        val p = forDigits(digits)
        if (!p.enabled || quantity <= 0) return 0..0 to 0..0
        val pairLo = share(quantity, p.pairEvery, p.pairMin, p.pairMax, plusOne = false)
        val pairHi = share(quantity, p.pairEvery, p.pairMin, p.pairMax, plusOne = true)
        val tripleLo = share(quantity, p.tripleEvery, p.tripleMin, p.tripleMax, plusOne = false)
        val tripleHi = share(quantity, p.tripleEvery, p.tripleMin, p.tripleMax, plusOne = true)
        // Pairs never exceed the quantity (ceil(q / every) <= q); triples get what the pairs leave.
        return pairLo..pairHi to tripleLo.coerceAtMost(quantity - pairHi)..tripleHi.coerceAtMost(quantity - pairLo)
    }

    fun toJson(): JSONObject = JSONObject()
        .put("enabled", enabled)
        .put("pairEvery", pairEvery)
        .put("pairMin", pairMin)
        .put("pairMax", pairMax)
        .put("tripleEvery", tripleEvery)
        .put("tripleMin", tripleMin)
        .put("tripleMax", tripleMax)

    companion object {
        fun fromJson(o: JSONObject): CodePattern = CodePattern(
            enabled = o.optBoolean("enabled"),
            pairEvery = o.optInt("pairEvery"),
            pairMin = o.optInt("pairMin"),
            pairMax = o.optInt("pairMax"),
            tripleEvery = o.optInt("tripleEvery"),
            tripleMin = o.optInt("tripleMin"),
            tripleMax = o.optInt("tripleMax"),
        )

        // One per every codes (0 = none), only from min codes on, at most max (0 = off for both).
        private fun share(quantity: Int, every: Int, min: Int, max: Int, plusOne: Boolean): Int {
            if (every <= 0 || (min > 0 && quantity < min)) return 0
            val n = quantity / every + if (plusOne && quantity % every > 0) 1 else 0
            return if (max > 0) n.coerceAtMost(max) else n
        }

        // The remainder wins one more with the same ratio: rest / every.
        private fun draw(quantity: Int, every: Int): Boolean = every > 0 && Random.nextInt(every) < quantity % every
    }
}
