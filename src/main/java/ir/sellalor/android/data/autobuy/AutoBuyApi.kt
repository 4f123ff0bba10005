/*
 * Wraps the organisation-side auto-buy endpoints as suspend calls on one stateless singleton,
 * covering settings, queue alerts, top-up requests, buyer wallets with their ledger and chat, and
 * refunds. Every method sends one request through Http. Action calls turn the response into an
 * ApiResult with asResult(). Read calls take valueObject() or valueArray() and map it through the
 * matching model's fromJson. When no object or array comes back, a read yields null, an empty list
 * or an empty page.
 */
package ir.sellalor.android.data.autobuy

import ir.sellalor.android.core.network.ApiResult
import ir.sellalor.android.core.network.Http
import ir.sellalor.android.core.network.asResult
import ir.sellalor.android.core.network.valueArray
import ir.sellalor.android.core.network.valueObject
import ir.sellalor.android.data.model.AutoBuyAttention
import ir.sellalor.android.data.model.BotChatMessage
import ir.sellalor.android.data.model.BotSettings
import ir.sellalor.android.data.model.BuyerWallet
import ir.sellalor.android.data.model.BuyerWalletPage
import ir.sellalor.android.data.model.OrgTransaction
import ir.sellalor.android.data.model.TopUpListPage
import ir.sellalor.android.data.model.TopUpRequest
import ir.sellalor.android.data.model.WalletLedgerItem
import ir.sellalor.android.data.model.WalletRefund

import java.net.URLEncoder

import org.json.JSONObject

/** کارتابل خودخرید — دید سازمانی. */
object AutoBuyApi {

    // ── تنظیمات ──
    suspend fun settings(): BotSettings? =
        Http.get("api/org/autobuy/settings").valueObject()?.let(BotSettings::fromJson)

    /**
     * Only non-null arguments are written into the body, so a null argument leaves that setting
     * out of the PUT entirely. For example, updateSettings(autoBuyEnabled = false) sends just
     * {"autoBuyEnabled":false}. A setting therefore cannot be cleared to null through this method.
     */
    suspend fun updateSettings(
        autoBuyEnabled: Boolean? = null, cardNumber: String? = null, cardHolder: String? = null,
        topUpSuggestions: String? = null, reviewerUserId: Long? = null,
        manualPaymentReview: Boolean? = null, topUpTtlMinutes: Int? = null,
        paymentFooter: String? = null, rejectFooter: String? = null,
    ): ApiResult {
        val body = JSONObject()
        autoBuyEnabled?.let { body.put("autoBuyEnabled", it) }
        cardNumber?.let { body.put("cardNumber", it) }
        cardHolder?.let { body.put("cardHolder", it) }
        topUpSuggestions?.let { body.put("topUpSuggestions", it) }
        reviewerUserId?.let { body.put("reviewerUserId", it) }
        manualPaymentReview?.let { body.put("manualPaymentReview", it) }
        topUpTtlMinutes?.let { body.put("topUpTtlMinutes", it) }
        paymentFooter?.let { body.put("paymentFooter", it) }
        rejectFooter?.let { body.put("rejectFooter", it) }
        return Http.put("api/org/autobuy/settings", body).asResult()
    }

    // ── وضعیت هشدار/آمار کارتابل ──
    suspend fun attention(): AutoBuyAttention? =
        Http.get("api/org/autobuy/attention").valueObject()?.let(AutoBuyAttention::fromJson)

    // ── درخواست‌های شارژ ──
    suspend fun requests(status: String? = null, page: Int = 1): TopUpListPage? =
        Http.get("api/org/autobuy/requests?page=$page&pageSize=50" + (if (status == null) "" else "&status=$status"))
            .valueObject()?.let(TopUpListPage::fromJson)

    suspend fun request(id: Long): TopUpRequest? =
        Http.get("api/org/autobuy/requests/$id").valueObject()?.let(TopUpRequest::fromJson)

    suspend fun cancelRequest(id: Long): ApiResult =
        Http.post("api/org/autobuy/requests/$id/cancel").asResult()

    /**
     * Sends the chosen transactionId in the body; candidate transactions for this request come
     * from matchSuggestions.
     */
    suspend fun matchRequest(id: Long, transactionId: Long): ApiResult =
        Http.post("api/org/autobuy/requests/$id/match", JSONObject().put("transactionId", transactionId)).asResult()

    /**
     * Entries that are not JSON objects make optJSONObject return null and are dropped by
     * filterNotNull. A missing array gives an empty list rather than null.
     */
    suspend fun matchSuggestions(id: Long): List<OrgTransaction> =
        Http.get("api/org/autobuy/requests/$id/suggestions").valueArray()
            ?.let { a -> (0 until a.length()).map { a.optJSONObject(it)?.let(OrgTransaction::fromJson) }.filterNotNull() }.orEmpty()

    /**
     * A null note is sent as JSONObject.NULL because org.json's put with a plain null removes the
     * key. This way "note" is always present, as JSON null when absent.
     */
    suspend fun resolveRequest(id: Long, credited: Boolean, note: String?): ApiResult =
        Http.post("api/org/autobuy/requests/$id/resolve",
            JSONObject().put("credited", credited).put("note", note ?: JSONObject.NULL)).asResult()

    suspend fun restoreRequest(id: Long): ApiResult =
        Http.post("api/org/autobuy/requests/$id/restore").asResult()

    // ── کیف خریدار ──
    suspend fun wallets(search: String? = null, page: Int = 1): BuyerWalletPage {
        // A null or blank search adds nothing to the URL. Otherwise the term is URL-encoded as
        // UTF-8, so spaces become + and non-ASCII text survives the query string.
        val s = if (search.isNullOrBlank()) "" else "&search=" + URLEncoder.encode(search, "UTF-8")
        val res = Http.get("api/org/autobuy/wallets?paged=true&page=$page&pageSize=50$s")
        // The response may be a bare array instead of a page object. In that case the whole array
        // becomes one page, and its count is set to the list size, so 3 wallets give
        // BuyerWalletPage(list, 3).
        res.valueArray()?.let { arr ->
            val list = (0 until arr.length()).map { arr.optJSONObject(it)?.let(BuyerWallet::fromJson) }.filterNotNull()
            return BuyerWalletPage(list, list.size)
        }
        // Reached only when no array was found. It parses a page object, or falls back to an empty
        // page with count 0.
        return res.valueObject()?.let(BuyerWalletPage::fromJson) ?: BuyerWalletPage(emptyList(), 0)
    }

    suspend fun walletLedger(id: Long): List<WalletLedgerItem> =
        Http.get("api/org/autobuy/wallets/$id/ledger").valueArray()
            ?.let { a -> (0 until a.length()).map { a.optJSONObject(it)?.let(WalletLedgerItem::fromJson) }.filterNotNull() }.orEmpty()

    /**
     * beforeId is added as the only query parameter, and only when it is non-null. Without it the
     * plain chat URL is requested.
     */
    suspend fun walletChat(id: Long, beforeId: Long? = null): List<BotChatMessage> =
        Http.get("api/org/autobuy/wallets/$id/chat" + (if (beforeId == null) "" else "?beforeId=$beforeId"))
            .valueArray()?.let { a -> (0 until a.length()).map { a.optJSONObject(it)?.let(BotChatMessage::fromJson) }.filterNotNull() }.orEmpty()

    /**
     * deltaRial is sent exactly as passed, and the note follows the same JSON-null rule as
     * resolveRequest.
     */
    suspend fun adjustWallet(id: Long, deltaRial: Long, note: String?): ApiResult =
        Http.post("api/org/autobuy/wallets/$id/adjust",
            JSONObject().put("deltaRial", deltaRial).put("note", note ?: JSONObject.NULL)).asResult()

    suspend fun suspendWallet(id: Long): ApiResult =
        Http.post("api/org/autobuy/wallets/$id/suspend").asResult()

    suspend fun unsuspendWallet(id: Long): ApiResult =
        Http.post("api/org/autobuy/wallets/$id/unsuspend").asResult()

    // ── بازپرداخت‌ها ──
    suspend fun refunds(status: String? = null, page: Int = 1): List<WalletRefund> =
        Http.get("api/org/autobuy/refunds?page=$page&pageSize=50" + (if (status == null) "" else "&status=$status"))
            .valueArray()?.let { a -> (0 until a.length()).map { a.optJSONObject(it)?.let(WalletRefund::fromJson) }.filterNotNull() }.orEmpty()

    /**
     * The done flag and optional note are posted the same way as resolveRequest's credited and
     * note.
     */
    suspend fun resolveRefund(id: Long, done: Boolean, note: String?): ApiResult =
        Http.post("api/org/autobuy/refunds/$id/resolve",
            JSONObject().put("done", done).put("note", note ?: JSONObject.NULL)).asResult()
}
