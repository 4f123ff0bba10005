/*
 * Wraps the raffle prize and prize profile HTTP endpoints as suspend functions over the shared
 * Http client, building JSON request bodies with org.json. Each call maps its response either to
 * model objects or to an ApiResult. List reads walk the response's value array and skip any entry
 * that is not a JSON object. Calls that return a Pair read the outcome and the payload from the
 * same response, so the caller gets the result and the parsed data without a second request.
 */
package ir.sellalor.android.data.prize

import ir.sellalor.android.core.network.ApiResult
import ir.sellalor.android.core.network.Http
import ir.sellalor.android.core.network.asResult
import ir.sellalor.android.core.network.valueArray
import ir.sellalor.android.core.network.valueObject
import ir.sellalor.android.data.model.BuyerStats
import ir.sellalor.android.data.model.PrizeProfile
import ir.sellalor.android.data.model.PrizeProfileItem
import ir.sellalor.android.data.model.RafflePrize
import org.json.JSONArray
import org.json.JSONObject

/**
 * Raffle prize endpoints: prize list/add/edit/delete, winner draw/clear,
 * live draw lock/snapshot/unlock, prize profiles and buyer stats.
 */
object PrizeApi {

    suspend fun rafflePrizes(raffleId: Long): List<RafflePrize> {
        // A missing array gives an empty list, so callers cannot tell it apart from a raffle with
        // no prizes; rafflePrizesOrNull keeps that difference by returning null. Example: the
        // array [obj, 5, obj] yields two prizes, because optJSONObject returns null for 5 and
        // mapNotNull drops it.
        val value = Http.get("api/raffles/${raffleId}/prizes").valueArray() ?: return emptyList()
        return (0 until value.length()).mapNotNull { value.optJSONObject(it)?.let(RafflePrize::fromJson) }
    }

    /** Returns null when the response carries no array value. */
    suspend fun rafflePrizesOrNull(raffleId: Long): List<RafflePrize>? {
        val value = Http.get("api/raffles/${raffleId}/prizes").valueArray() ?: return null
        return (0 until value.length()).mapNotNull { value.optJSONObject(it)?.let(RafflePrize::fromJson) }
    }

    /**
     * A null badge is written as JSON null rather than left out, so the badge key is always
     * present in add and edit bodies.
     */
    private fun prizeBody(title: String, amount: Long, badge: String?, isGrand: Boolean) = JSONObject()
        .put("title", title)
        .put("amount", amount)
        .put("badge", badge ?: JSONObject.NULL)
        .put("isGrand", isGrand)

    suspend fun addRafflePrize(
        raffleId: Long,
        title: String,
        amount: Long,
        badge: String?,
        isGrand: Boolean,
    ): ApiResult = Http.post("api/raffles/${raffleId}/prizes", prizeBody(title, amount, badge, isGrand)).asResult()

    suspend fun editRafflePrize(
        raffleId: Long,
        prizeId: Long,
        title: String,
        amount: Long,
        badge: String?,
        isGrand: Boolean,
    ): ApiResult =
        Http.put(
            "api/raffles/${raffleId}/prizes/${prizeId}",
            prizeBody(title, amount, badge, isGrand).put("id", prizeId),
        ).asResult()

    suspend fun deleteRafflePrize(raffleId: Long, prizeId: Long): ApiResult =
        Http.delete("api/raffles/${raffleId}/prizes/${prizeId}").asResult()

    suspend fun applyPrizeProfile(raffleId: Long, profileId: Long): ApiResult =
        Http.post("api/raffles/${raffleId}/prizes/apply-profile", JSONObject().put("profileId", profileId)).asResult()

    /** Returns the result together with the updated prize, if the response has one. */
    suspend fun drawPrizeWinner(raffleId: Long, prizeId: Long, codeNumber: Int): Pair<ApiResult, RafflePrize?> {
        // The response is kept in raw so that asResult and valueObject both read this one
        // response.
        val raw = Http.post(
            "api/raffles/${raffleId}/prizes/${prizeId}/draw",
            JSONObject().put("codeNumber", codeNumber),
        )
        // The prize is null whenever the response has no value object, whatever the result says.
        return raw.asResult() to raw.valueObject()?.let(RafflePrize::fromJson)
    }

    suspend fun clearPrizeWinner(raffleId: Long, prizeId: Long): ApiResult =
        Http.delete("api/raffles/${raffleId}/prizes/${prizeId}/winner").asResult()

    /** Returns the result together with the raw value object of the response. */
    suspend fun lockDraw(raffleId: Long): Pair<ApiResult, JSONObject?> {
        // The lock is taken here with POST and released by unlockDraw with DELETE on the same
        // live-lock path.
        val raw = Http.post("api/raffles/${raffleId}/prizes/live-lock")
        return raw.asResult() to raw.valueObject()
    }

    suspend fun drawSnapshot(raffleId: Long): Pair<ApiResult, JSONObject?> {
        val raw = Http.get("api/raffles/${raffleId}/prizes/draw-snapshot")
        return raw.asResult() to raw.valueObject()
    }

    suspend fun unlockDraw(raffleId: Long): ApiResult =
        Http.delete("api/raffles/${raffleId}/prizes/live-lock").asResult()

    // ── Prize profiles ──

    suspend fun prizeProfiles(): List<PrizeProfile> {
        val value = Http.get("api/prize-profiles").valueArray() ?: return emptyList()
        return (0 until value.length()).mapNotNull { value.optJSONObject(it)?.let(PrizeProfile::fromJson) }
    }

    /**
     * Items are serialized in list order through each item's toJson, and an empty list sends an
     * empty items array.
     */
    private fun profileBody(name: String, items: List<PrizeProfileItem>): JSONObject {
        val array = JSONArray()
        items.forEach { array.put(it.toJson()) }
        return JSONObject().put("name", name).put("items", array)
    }

    suspend fun createPrizeProfile(name: String, items: List<PrizeProfileItem>): ApiResult =
        Http.post("api/prize-profiles", profileBody(name, items)).asResult()

    suspend fun updatePrizeProfile(id: Long, name: String, items: List<PrizeProfileItem>): ApiResult =
        Http.put("api/prize-profiles/${id}", profileBody(name, items).put("id", id)).asResult()

    suspend fun deletePrizeProfile(id: Long): ApiResult =
        Http.delete("api/prize-profiles/${id}").asResult()

    suspend fun buyerStats(userId: Long): Pair<ApiResult, BuyerStats?> {
        val raw = Http.get("api/raffles/buyers/${userId}/stats")
        // The stats are null whenever the response carries no value object.
        return raw.asResult() to raw.valueObject()?.let(BuyerStats::fromJson)
    }

    suspend fun updateBuyerName(userId: Long, name: String): ApiResult =
        Http.put("api/raffles/buyers/${userId}/name", JSONObject().put("name", name)).asResult()
}
