/*
 * Wraps the organization's transaction and bank-card endpoints as suspend calls on the shared Http
 * object. Each call builds a relative path, and for writes it builds a JSONObject body in which
 * missing optional values are sent as explicit JSON null instead of being left out. The response
 * is then either turned into an ApiResult with asResult, or passed to a model's fromJson when
 * valueObject or valueArray yields a value; otherwise the call returns null. upload and importSms
 * do both with one response and pair the ApiResult with data read from the body. The object holds
 * no state, so its calls can be made in any order.
 */
package ir.sellalor.android.data.transaction

import ir.sellalor.android.core.network.ApiResult
import ir.sellalor.android.core.network.Http
import ir.sellalor.android.core.network.asResult
import ir.sellalor.android.core.network.valueArray
import ir.sellalor.android.core.network.valueObject
import ir.sellalor.android.data.model.ImportItem
import ir.sellalor.android.data.model.ImportReport
import ir.sellalor.android.data.model.OrgCard
import ir.sellalor.android.data.model.SellResult
import ir.sellalor.android.data.model.TxDaysResult
import ir.sellalor.android.data.model.TxListPage
import ir.sellalor.android.data.model.TxSettings
import org.json.JSONArray
import org.json.JSONObject

/**
 * API تراکنش‌های سازمان.
 *
 *  • تراکنش‌ها، تنظیمات و شماره‌ها — `api/org/transactions/...`
 *  • کارت‌های بانکی — `api/org/cards/...`
 */
object TransactionApi {

    // ─────────────────────────────── لیست/گزارش ───────────────────────────────

    /** لیست تراکنش‌های یک روز با فیلتر وضعیت [status]، نوع [kind]، کارت [cardId] و آرشیو [archived]. */
    suspend fun listDay(status: String, day: String, kind: String? = null, cardId: Long? = null, archived: Boolean = false): TxListPage? {
        // Each optional filter becomes its own query fragment or an empty string, so a missing
        // filter adds nothing to the URL.
        val k = if (kind == null) "" else "&kind=$kind"
        val c = if (cardId == null) "" else "&cardId=$cardId"
        // Only true is ever sent for archived; false is expressed by leaving the parameter out.
        val a = if (archived) "&archived=true" else ""
        // Fragments follow status and day in a fixed order, so status=s, day=d, kind=null,
        // cardId=7, archived=false gives "api/org/transactions?status=s&day=d&cardId=7".
        val json = Http.get("api/org/transactions?status=$status&day=$day$k$c$a")
        // When valueObject gives null, the call returns null instead of a page, so callers must
        // handle the missing result.
        return json.valueObject()?.let { TxListPage.fromJson(it) }
    }

    /** روزهای تراکنش با همان فیلترهای [listDay]. */
    suspend fun days(status: String, kind: String? = null, cardId: Long? = null, archived: Boolean = false): TxDaysResult? {
        // Builds the same optional fragments as listDay but without day; keep the two in step when
        // a filter is added, so the day list and the per-day list match.
        val k = if (kind == null) "" else "&kind=$kind"
        val c = if (cardId == null) "" else "&cardId=$cardId"
        val a = if (archived) "&archived=true" else ""
        val json = Http.get("api/org/transactions/days?status=$status$k$c$a")
        return json.valueObject()?.let { TxDaysResult.fromJson(it) }
    }

    /** انتساب یک تراکنش به یک کارت بانکی (حذف انتساب با `cardId = null`). */
    suspend fun setCard(id: Long, cardId: Long?): ApiResult =
        Http.put("api/org/transactions/$id/card", JSONObject().put("cardId", cardId ?: JSONObject.NULL)).asResult()

    // ─────────────────────────────── کارت‌های بانکی ───────────────────────────

    /** کارت‌های بانکی ثبت‌شدهٔ سازمان. */
    suspend fun cards(): List<OrgCard>? {
        // Returns null, not an empty list, when the response carries no array; an empty array
        // yields an empty list.
        val a = Http.get("api/org/cards").valueArray() ?: return null
        // Each element is read with getJSONObject, which throws JSONException if an element is not
        // a JSON object.
        return (0 until a.length()).map { OrgCard.fromJson(a.getJSONObject(it)) }
    }

    /**
     * A null holder or label is sent as JSON null, so the key is always present in the body.
     */
    suspend fun cardCreate(cardNumber: String, holder: String?, label: String?): ApiResult =
        Http.post("api/org/cards", JSONObject()
            .put("cardNumber", cardNumber)
            .put("holder", holder ?: JSONObject.NULL)
            .put("label", label ?: JSONObject.NULL)).asResult()

    /**
     * Sends the whole card state on every update, including isActive, so fields the caller leaves
     * null are written as JSON null rather than kept.
     */
    suspend fun cardUpdate(id: Long, cardNumber: String, holder: String?, label: String?, isActive: Boolean): ApiResult =
        Http.put("api/org/cards/$id", JSONObject()
            .put("cardNumber", cardNumber)
            .put("holder", holder ?: JSONObject.NULL)
            .put("label", label ?: JSONObject.NULL)
            .put("isActive", isActive)).asResult()

    /**
     * The card is chosen only by the id in the path; no body is sent.
     */
    suspend fun cardDelete(id: Long): ApiResult = Http.delete("api/org/cards/$id").asResult()

    /** اضافه‌کردن یک شمارهٔ مستعار به کارت. */
    suspend fun cardAddAlias(id: Long, number: String): ApiResult =
        Http.post("api/org/cards/$id/alias", JSONObject().put("number", number)).asResult()

    /** حذف یک شمارهٔ مستعار از کارت. */
    suspend fun cardRemoveAlias(id: Long, number: String): ApiResult =
        Http.delete("api/org/cards/$id/alias/${number}").asResult()

    // ─────────────────────────────── گردش / عملیات ────────────────────────────

    /**
     * ثبت دریافتی از اندروید: متن پیامک + مبلغ (ریال). [cardId] کارت را در همان آپلود منتسب می‌کند.
     * مقدار دوم = `needsAttention` پاسخ سرور.
     */
    suspend fun upload(
        senderNumber: String, body: String, amountRial: Long?, receivedAt: Long,
        cardId: Long? = null,
    ): Pair<ApiResult, Boolean> {
        // The response is kept in one value so that it can feed both asResult and the
        // needsAttention lookup below.
        val json = Http.post("api/org/transactions", JSONObject()
            .put("senderNumber", senderNumber)
            .put("body", body)
            .put("cardId", cardId ?: JSONObject.NULL)
            .put("amountRial", amountRial ?: JSONObject.NULL)
            .put("receivedAt", receivedAt))
        val result = json.asResult()
        // optBoolean gives false when the key is missing or not a boolean, and the elvis covers a
        // missing object, so the flag is true only when the body says so.
        val needsAttention = json.valueObject()?.optBoolean("needsAttention") ?: false
        return result to needsAttention
    }

    /**
     * approve, restore and reject post no body; the id in the path alone selects the transaction.
     */
    suspend fun approve(id: Long): ApiResult = Http.post("api/org/transactions/$id/approve").asResult()

    /** تأیید گروهی همهٔ تراکنش‌ها. */
    suspend fun approveAll(): ApiResult = Http.post("api/org/transactions/approve-all").asResult()
    suspend fun restore(id: Long): ApiResult = Http.post("api/org/transactions/$id/restore").asResult()
    suspend fun reject(id: Long): ApiResult = Http.post("api/org/transactions/$id/reject").asResult()

    /** تغییر وضعیت یک تراکنش؛ [releasePurchase] و [confirmCoinCharge] همراه وضعیت به سرور فرستاده می‌شوند. */
    suspend fun setStatus(id: Long, status: String, releasePurchase: Boolean = false, confirmCoinCharge: Boolean = false): ApiResult =
        Http.post("api/org/transactions/$id/status", JSONObject().put("status", status).put("releasePurchase", releasePurchase).put("confirmCoinCharge", confirmCoinCharge)).asResult()

    /** اصلاح مبلغ یک تراکنش (null = بدون مبلغ). */
    suspend fun updateAmount(id: Long, amountRial: Long?): ApiResult =
        Http.put("api/org/transactions/$id/amount", JSONObject().put("amountRial", amountRial ?: JSONObject.NULL)).asResult()

    /** ثبت دستی دریافتی — شماره، مبلغ، یادداشت اختیاری. */
    suspend fun createManual(sender: String?, amountRial: Long?, note: String?, cardId: Long? = null): ApiResult =
        Http.post("api/org/transactions/manual", JSONObject()
            .put("senderNumber", sender ?: JSONObject.NULL)
            .put("amountRial", amountRial ?: JSONObject.NULL)
            .put("note", note ?: JSONObject.NULL)
            .put("cardId", cardId ?: JSONObject.NULL)).asResult()

    /**
     * The purchase to link is sent in the body, while the transaction is chosen by the path id.
     */
    suspend fun link(id: Long, purchaseId: Long): ApiResult =
        Http.post("api/org/transactions/$id/link", JSONObject().put("purchaseId", purchaseId)).asResult()

    /** ورود دسته‌ای پیامک‌ها از گوشی. [items] = [ImportItem]. گزارش خلاصه برمی‌گردد. */
    suspend fun importSms(items: List<ImportItem>, cardId: Long? = null): Pair<ApiResult, ImportReport?> {
        // Items are copied into a JSONArray in list order, so an empty list still posts an empty
        // items array.
        val arr = JSONArray()
        // A null amountRial or receivedAt on an item becomes JSON null, while body is always
        // copied as is.
        for (i in items) arr.put(JSONObject().put("body", i.body).put("amountRial", i.amountRial ?: JSONObject.NULL).put("receivedAt", i.receivedAt ?: JSONObject.NULL))
        val json = Http.post("api/org/transactions/import", JSONObject().put("items", arr).put("cardId", cardId ?: JSONObject.NULL))
        val result = json.asResult()
        // The report is parsed from the same response as result and is null when no object is
        // present, whatever result holds.
        val report = json.valueObject()?.let { ImportReport.fromJson(it) }
        return result to report
    }

    /** حذف یک تراکنش. */
    suspend fun delete(id: Long): ApiResult =
        Http.delete("api/org/transactions/$id").asResult()

    /** پاکسازی گروهی تراکنش‌های با وضعیت [status]. */
    suspend fun clear(status: String): ApiResult =
        Http.post("api/org/transactions/clear", JSONObject().put("status", status)).asResult()

    /** رسید یک تراکنش. */
    suspend fun receipt(id: Long): SellResult? =
        Http.get("api/org/transactions/$id/receipt").valueObject()?.let { SellResult.fromJson(it) }

    // ─────────────────────────────── تنظیمات / شماره‌ها ───────────────────────

    suspend fun settings(): TxSettings? = Http.get("api/org/transactions/settings").let { it.valueObject()?.let { obj -> TxSettings.fromJson(obj) } }

    /** سوئیچ تأیید خودکار. */
    suspend fun updateAutoApprove(autoApprove: Boolean): ApiResult =
        Http.put("api/org/transactions/settings", JSONObject().put("autoApprove", autoApprove)).asResult()

    /** افزودن شماره با برچسب اختیاری. */
    suspend fun addNumber(number: String, label: String?): ApiResult =
        Http.post("api/org/transactions/numbers", JSONObject().put("number", number).put("label", label ?: JSONObject.NULL)).asResult()

    /** حذف یک شماره. */
    suspend fun deleteNumber(id: Long): ApiResult = Http.delete("api/org/transactions/numbers/$id").asResult()
}
