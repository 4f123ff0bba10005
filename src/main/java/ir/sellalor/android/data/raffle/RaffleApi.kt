/*
 * Wraps the raffle backend's HTTP endpoints as suspend functions. Each one builds a path, plus a
 * query string or JSON body, sends it through Http, and turns the response into an ApiResult,
 * model objects, or both. Methods that return a Pair read one response twice: asResult gives the
 * status and valueObject gives the payload, so the caller gets both from a single request.
 * allCodes pages through codes 500 items at a time, and the reservation calls share saleBody for
 * their request shape. Null arguments become explicit JSON null fields in bodies, while most
 * optional query parameters are simply left out of the URL.
 */
package ir.sellalor.android.data.raffle

import ir.sellalor.android.core.network.ApiResult
import ir.sellalor.android.core.network.Http
import ir.sellalor.android.core.network.asResult
import ir.sellalor.android.core.network.valueArray
import ir.sellalor.android.core.network.valueObject
import ir.sellalor.android.data.model.Buyer
import ir.sellalor.android.data.model.CodeMixRequest
import ir.sellalor.android.data.model.CodePattern
import ir.sellalor.android.data.model.PagedCodes
import ir.sellalor.android.data.model.Purchase
import ir.sellalor.android.data.model.Raffle
import ir.sellalor.android.data.model.RaffleCode
import ir.sellalor.android.data.model.Reservation
import ir.sellalor.android.data.model.SellResult
import ir.sellalor.android.data.model.SellerStatsRow
import ir.sellalor.android.data.model.mapList
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** Raffle, reservation and purchase endpoints. */
object RaffleApi {

    /** GET raffles/code-patterns — the result plus the patterns keyed by number, or a null map without a body. */
    suspend fun codePatterns(): Pair<ApiResult, Map<Int, CodePattern>?> {
        // One request only; the same envelope feeds both the result and the parsed body below.
        val envelope = Http.get("api/raffles/code-patterns")
        val body = envelope.valueObject()
        val result = envelope.asResult()
        // A null body gives a null map, which callers can tell apart from an empty map (a body
        // that had no usable entries). Keys that are not integers, or whose values are not JSON
        // objects, are skipped. For example, {"6": {...}, "x": {...}, "7": 3} yields only entry 6.
        val map = body?.let { obj ->
            obj.keys().asSequence()
                .mapNotNull { key ->
                    val number = key.toIntOrNull() ?: return@mapNotNull null
                    val pattern = obj.optJSONObject(key) ?: return@mapNotNull null
                    // toIntOrNull accepts leading zeros, so keys "06" and "6" both map to 6; toMap
                    // then keeps whichever comes later in iteration order.
                    number to CodePattern.fromJson(pattern)
                }
                .toMap()
        }
        // The result is returned even when the map is null, so a failure status still reaches the
        // caller.
        return result to map
    }

    /** PUT raffles/code-patterns/{digits}. */
    suspend fun saveCodePattern(digits: Int, pattern: CodePattern): ApiResult =
        Http.put("api/raffles/code-patterns/$digits", pattern.toJson()).asResult()

    /** GET raffles?viewMode=…. */
    suspend fun raffles(viewMode: String): List<Raffle> =
        Http.get("api/raffles?viewMode=$viewMode").valueArray()?.mapList(Raffle::fromJson).orEmpty()

    /** GET raffles/{id}. */
    suspend fun raffleDetail(id: Long): Raffle? =
        Http.get("api/raffles/$id").valueObject()?.let(Raffle::fromJson)

    /** POST raffles (create). */
    suspend fun createRaffle(
        name: String,
        capacity: Int,
        startNumber: Int,
        codePrice: Long = 0,
        codePattern: CodePattern? = null,
        autoBuy: Boolean? = null,
        autoBuyMaxPerPurchase: Int? = null,
        operatorUserIds: List<Long>? = null,
        operatorCanManageDrawLock: Boolean? = null,
    ): ApiResult = Http.post(
        "api/raffles",
        JSONObject()
            .put("name", name)
            .put("capacity", capacity)
            .put("startNumber", startNumber)
            .put("codePrice", codePrice)
            .put("codePattern", codePattern?.toJson() ?: JSONObject.NULL)
            .put("autoBuy", autoBuy?.let { JSONObject.wrap(it) } ?: JSONObject.NULL)
            .put("autoBuyMaxPerPurchase", autoBuyMaxPerPurchase?.let { JSONObject.wrap(it) } ?: JSONObject.NULL)
            .put("operatorUserIds", operatorUserIds?.let { JSONArray(it) } ?: JSONObject.NULL)
            .put("operatorCanManageDrawLock", operatorCanManageDrawLock?.let { JSONObject.wrap(it) } ?: JSONObject.NULL),
    ).asResult()

    /** PUT raffles/{id} (edit). */
    suspend fun editRaffle(
        id: Long,
        name: String,
        capacity: Int,
        startNumber: Int,
        codePrice: Long = 0,
        codePattern: CodePattern? = null,
        autoBuy: Boolean? = null,
        autoBuyMaxPerPurchase: Int? = null,
        operatorUserIds: List<Long>? = null,
        operatorCanManageDrawLock: Boolean? = null,
    ): ApiResult = Http.put(
        "api/raffles/$id",
        JSONObject()
            .put("id", id)
            .put("name", name)
            .put("capacity", capacity)
            .put("startNumber", startNumber)
            .put("codePrice", codePrice)
            .put("codePattern", codePattern?.toJson() ?: JSONObject.NULL)
            .put("autoBuy", autoBuy?.let { JSONObject.wrap(it) } ?: JSONObject.NULL)
            .put("autoBuyMaxPerPurchase", autoBuyMaxPerPurchase?.let { JSONObject.wrap(it) } ?: JSONObject.NULL)
            .put("operatorUserIds", operatorUserIds?.let { JSONArray(it) } ?: JSONObject.NULL)
            .put("operatorCanManageDrawLock", operatorCanManageDrawLock?.let { JSONObject.wrap(it) } ?: JSONObject.NULL),
    ).asResult()

    /** POST raffles/{id}/archive. */
    suspend fun archiveRaffle(id: Long): ApiResult = Http.post("api/raffles/$id/archive").asResult()

    /** POST raffles/{id}/delete. */
    suspend fun deleteRaffle(id: Long): ApiResult = Http.post("api/raffles/$id/delete").asResult()

    /** POST raffles/{id}/restore. */
    suspend fun restoreRaffle(id: Long): ApiResult = Http.post("api/raffles/$id/restore").asResult()

    /** DELETE raffles/{id}/permanent. */
    suspend fun permanentDeleteRaffle(id: Long): ApiResult = Http.delete("api/raffles/$id/permanent").asResult()

    /**
     * GET raffles/{id}/codes (paged), optionally filtered by [status] and [number].
     * Returns items + total collection size.
     */
    suspend fun codes(
        raffleId: Long,
        page: Int = 1,
        pageSize: Int = 100,
        status: String? = null,
        number: Int? = null,
    ): PagedCodes {
        // The page number is sent as pageIndex, and allCodes starts it at 1. Filters are appended
        // only when non-null, so codes(5) requests "pageIndex=1&pageSize=100" with no status or
        // number.
        val query = buildString {
            append("pageIndex=$page&pageSize=$pageSize")
            if (status != null) append("&status=$status")
            if (number != null) append("&number=$number")
        }
        // A missing body becomes an empty page with total 0, which also makes allCodes stop on its
        // empty-items check.
        val body = Http.get("api/raffles/$raffleId/codes?$query").valueObject() ?: return PagedCodes(emptyList(), 0)
        val items = body.optJSONArray("items")?.mapList(RaffleCode::fromJson).orEmpty()
        // optInt yields 0 when totalCount is absent or not numeric, so callers cannot tell a
        // missing count from a true zero.
        return PagedCodes(items, body.optInt("totalCount"))
    }

    /** GET raffles/{id}/codes/free-numbers. */
    suspend fun freeCodeNumbers(raffleId: Long): List<Int> =
        Http.get("api/raffles/$raffleId/codes/free-numbers").valueArray()
            ?.let { arr -> (0 until arr.length()).map { arr.getInt(it) } } ?: emptyList()

    /**
     * Walks every page of the code collection.
     * Stops after the last page or once [capacity] codes are collected.
     */
    suspend fun allCodes(raffleId: Long, capacity: Int): List<RaffleCode> {
        // Results accumulate here across pages in server order, without de-duplication.
        val out = mutableListOf<RaffleCode>()
        var page = 1
        // The capacity check runs only before each request, so a capacity of 0 or less returns an
        // empty list without calling the server. A page is added whole, never trimmed: with
        // capacity 600, pages 1 and 2 can together return up to 1000 codes.
        while (out.size < capacity) {
            val resp = codes(raffleId, page, pageSize = 500)
            // An empty page ends the loop even if totalCount promised more, so a wrong count
            // cannot cause endless requests.
            if (resp.items.isEmpty()) break
            out.addAll(resp.items)
            // Ceiling division by the page size 500: a totalCount of 1200 gives (1200+499)/500 = 3
            // pages, and 1000 gives exactly 2. A totalCount of 0 alongside non-empty items gives 0
            // pages, so the loop stops after page 1.
            val totalPages = (resp.totalCount + 499) / 500
            if (page >= totalPages) break
            page++
        }
        return out
    }

    // ── Code release ───────────────────────────────────────────────────────

    /** POST codes/{id}/release[?confirmCoinCharge=true]. */
    suspend fun releaseCode(codeId: Long, confirmCoinCharge: Boolean = false): ApiResult {
        // The flag is added only when true; false sends no parameter at all rather than "=false".
        val q = if (confirmCoinCharge) "?confirmCoinCharge=true" else ""
        return Http.post("api/codes/$codeId/release$q").asResult()
    }

    // ── Buyers ──────────────────────────────────────────────────────────────

    /** GET raffles/buyers?search=term. */
    suspend fun searchBuyers(search: String): List<Buyer> =
        Http.get("api/raffles/buyers?search=${URLEncoder.encode(search, "UTF-8")}").valueArray()
            ?.mapList(Buyer::fromJson).orEmpty()

    // ── Reservation flow ────────────────────────────────────────────────────

    private fun saleBody(
        mobile: String, name: String, displayName: String?, quantity: Int, description: String?,
        codeNumbers: List<Int>?, balanced: Boolean, composition: CodeMixRequest? = null,
    ) = JSONObject()
        .put("buyerMobile", mobile).put("buyerName", name)
        .put("buyerDisplayName", displayName ?: JSONObject.NULL)
        .put("quantity", quantity).put("description", description ?: JSONObject.NULL)
        .put("codeNumbers", codeNumbers?.let { JSONArray(it) } ?: JSONObject.NULL)
        .put("balanced", balanced)
        .put("composition", composition?.toJson() ?: JSONObject.NULL)

    /** POST raffles/{id}/reserve. */
    suspend fun reserveCodes(
        raffleId: Long, mobile: String, name: String, displayName: String?,
        quantity: Int, description: String?, codeNumbers: List<Int>?, balanced: Boolean,
        composition: CodeMixRequest? = null,
    ): Pair<ApiResult, Reservation?> {
        // The body fields come from saleBody, so reserve requests always carry every key, with
        // null placeholders for absent optional values.
        val envelope = Http.post(
            "api/raffles/$raffleId/reserve",
            saleBody(mobile, name, displayName, quantity, description, codeNumbers, balanced, composition),
        )
        // The reservation is parsed only if the envelope has an object value; otherwise the caller
        // gets the result with a null reservation.
        return envelope.asResult() to envelope.valueObject()?.let(Reservation::fromJson)
    }

    /** POST reservations/{id}/confirm. */
    suspend fun confirmReservation(id: Long): Pair<ApiResult, SellResult?> {
        val envelope = Http.post("api/reservations/$id/confirm")
        // The sale outcome is parsed from the same response that provides the status.
        return envelope.asResult() to envelope.valueObject()?.let(SellResult::fromJson)
    }

    /** POST reservations/{id}/regenerate. */
    suspend fun regenerateReservation(id: Long, balanced: Boolean): Pair<ApiResult, Reservation?> {
        // As in releaseCode, false omits the parameter instead of sending "balanced=false".
        val q = if (balanced) "?balanced=true" else ""
        // There is no request body; the only option travels in the query string.
        val envelope = Http.post("api/reservations/$id/regenerate$q")
        return envelope.asResult() to envelope.valueObject()?.let(Reservation::fromJson)
    }

    /** DELETE reservations/{id}. */
    suspend fun cancelReservation(id: Long): ApiResult = Http.delete("api/reservations/$id").asResult()

    /** DELETE reservations/{id}/codes/{number}. */
    suspend fun removeReservedCode(id: Long, number: Int): Pair<ApiResult, Reservation?> {
        // The number is the code's number inside the raffle, not a code id, and it is placed
        // directly in the path.
        val envelope = Http.delete("api/reservations/$id/codes/$number")
        // The returned reservation, when present, reflects the state after the removal.
        return envelope.asResult() to envelope.valueObject()?.let(Reservation::fromJson)
    }

    /** POST reservations/{id}/codes[?number=n]. */
    suspend fun addReservedCode(id: Long, number: Int? = null): Pair<ApiResult, Reservation?> {
        // A null number sends a bare POST to the codes path; a value adds "?number=n".
        val envelope = Http.post("api/reservations/$id/codes${if (number == null) "" else "?number=$number"}")
        return envelope.asResult() to envelope.valueObject()?.let(Reservation::fromJson)
    }

    // ── Purchases ───────────────────────────────────────────────────────────

    /** GET raffles/{id}/purchases[?search=…&searchBy=…]. */
    suspend fun purchases(raffleId: Long, search: String? = null, searchBy: String? = null): List<Purchase> {
        // Parameters are collected and then joined, so the "?" and "&" separators come out right
        // for any combination of present values.
        val params = mutableListOf<String>()
        // Blank strings are treated like null and dropped. URLEncoder encodes spaces as '+', so "a
        // b" is sent as "search=a+b".
        if (!search.isNullOrBlank()) params += "search=${URLEncoder.encode(search, "UTF-8")}"
        // searchBy is inserted as given, without encoding.
        if (!searchBy.isNullOrBlank()) params += "searchBy=$searchBy"
        // Example: search "x" and a null searchBy give "?search=x"; both null or blank give no
        // query at all.
        val query = if (params.isEmpty()) "" else "?${params.joinToString("&")}"
        // A response with no array value gives an empty list rather than null.
        return Http.get("api/raffles/$raffleId/purchases$query").valueArray()?.mapList(Purchase::fromJson).orEmpty()
    }

    /** PUT purchases/{id}. */
    suspend fun updatePurchase(id: Long, buyerName: String?, buyerMobile: String?, buyerDisplayName: String?, description: String?): ApiResult =
        Http.put("api/purchases/$id", JSONObject()
            .put("buyerName", buyerName ?: JSONObject.NULL)
            .put("buyerMobile", buyerMobile ?: JSONObject.NULL)
            .put("buyerDisplayName", buyerDisplayName ?: JSONObject.NULL)
            .put("description", description ?: JSONObject.NULL)
        ).asResult()

    /** POST purchases/{id}/cancel?confirmCoinCharge=…&refundWallet=…. */
    suspend fun cancelPurchase(purchaseId: Long, confirmCoinCharge: Boolean = false, refundWallet: Boolean = true): ApiResult =
        Http.post("api/purchases/$purchaseId/cancel?confirmCoinCharge=$confirmCoinCharge&refundWallet=$refundWallet").asResult()

    // ── My purchases ───────────────────────────────────────────────────────

    suspend fun myPurchases(): List<Purchase> =
        Http.get("api/me/purchases").valueArray()?.mapList(Purchase::fromJson).orEmpty()

    // ── Seller stats ───────────────────────────────────────────────────────

    /**
     * GET raffles/seller-stats[?raffleId=…&period=…]. A null or non-positive [raffleId]
     * means all raffles; a null or "all" [period] means no period filter.
     */
    suspend fun sellerStats(raffleId: Long? = null, period: String? = null): List<SellerStatsRow> {
        val params = mutableListOf<String>()
        // Zero and negative ids are dropped just like null, so raffleId 0 requests stats for all
        // raffles.
        if (raffleId != null && raffleId > 0) params += "raffleId=$raffleId"
        // "all" is filtered out on the client side. Example: raffleId 5 and period "week" give
        // "?raffleId=5&period=week", while null and "all" give no query.
        if (period != null && period != "all") params += "period=$period"
        val query = if (params.isEmpty()) "" else "?${params.joinToString("&")}"
        // Rows are parsed only when the response holds an array; otherwise an empty list is
        // returned.
        return Http.get("api/raffles/seller-stats$query").valueArray()?.mapList(SellerStatsRow::fromJson).orEmpty()
    }
}
