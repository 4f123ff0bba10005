/*
 * Holds one raffle's state as an immutable value built from a server JSON object by fromJson. The
 * two computed properties derive from the parsed fields on each read, so copies made with copy()
 * stay consistent.
 */
package ir.sellalor.android.data.model

import ir.sellalor.android.core.util.codeDigits
import org.json.JSONObject

data class Raffle(
    val id: Long,
    val name: String,
    val capacity: Int,
    val startNumber: Int,
    val endNumber: Int,
    val status: RaffleStatus,
    val soldCount: Int,
    val remainingCount: Int,
    val buyersCount: Int,
    val creationDate: String?,
    val codePrice: Long,
    val codePattern: CodePattern = CodePattern(),
    val autoBuyEnabled: Boolean = false,
    val autoBuyMaxPerPurchase: Int = 0,
    val operators: List<RaffleOperator> = emptyList(),
    val isDrawLocked: Boolean = false,
    val drawLockGeneration: Int = 0,
    val drawLockByUserId: Long? = null,
    val operatorCanManageDrawLock: Boolean = false,
) {
    /**
     * Recomputed on every access from endNumber only; startNumber plays no part in it.
     */
    val codeDigits: Int get() = codeDigits(endNumber)
    val isActive: Boolean get() = status == RaffleStatus.Active

    companion object {
        /**
         * The opt getters turn a missing key into 0, false or an empty string instead of throwing,
         * so a sparse object still yields a Raffle. A missing codePattern gives the default
         * pattern, and a missing operators array gives an empty list. Operator entries that are
         * not JSON objects are dropped by mapNotNull, so [{...}, 5] produces one operator.
         */
        fun fromJson(o: JSONObject): Raffle = Raffle(
            id = o.optLong("id"),
            name = o.optString("name"),
            capacity = o.optInt("capacity"),
            startNumber = o.optInt("startNumber"),
            endNumber = o.optInt("endNumber"),
            // Unknown or missing status values fall back to Active
            status = runCatching { RaffleStatus.valueOf(o.optString("status")) }.getOrDefault(RaffleStatus.Active),
            soldCount = o.optInt("soldCount"),
            remainingCount = o.optInt("remainingCount"),
            buyersCount = o.optInt("buyersCount"),
            creationDate = o.str("creationDate"),
            codePrice = o.optLong("codePrice"),
            codePattern = o.optJSONObject("codePattern")?.let { CodePattern.fromJson(it) } ?: CodePattern(),
            autoBuyEnabled = o.optBoolean("autoBuyEnabled"),
            autoBuyMaxPerPurchase = o.optInt("autoBuyMaxPerPurchase"),
            operators = o.optJSONArray("operators")?.let { a ->
                (0 until a.length()).mapNotNull { i -> a.optJSONObject(i)?.let { RaffleOperator.fromJson(it) } }
            } ?: emptyList(),
            isDrawLocked = o.optBoolean("isDrawLocked"),
            drawLockGeneration = o.optInt("drawLockGeneration"),
            drawLockByUserId = o.longOrNull("drawLockByUserId"),
            operatorCanManageDrawLock = o.optBoolean("operatorCanManageDrawLock"),
        )
    }
}
