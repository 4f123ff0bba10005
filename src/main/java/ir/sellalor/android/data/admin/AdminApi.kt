/*
 * Wraps admin HTTP endpoints for organizations, plans, invoices, coin packages, purchases and
 * platform billing settings as suspend functions. Read calls fetch a path through Http and turn
 * the JSON array or object into model instances with each model's fromJson. Write calls build a
 * JSONObject body, or put values into the path, and turn the response into an ApiResult with
 * asResult. The object keeps no state of its own, and each function makes a single Http call, so
 * no call order is required.
 */
package ir.sellalor.android.data.admin

import ir.sellalor.android.core.network.ApiResult
import ir.sellalor.android.core.network.Http
import ir.sellalor.android.core.network.asResult
import ir.sellalor.android.core.network.valueArray
import ir.sellalor.android.core.network.valueObject
import ir.sellalor.android.data.model.CoinPackage
import ir.sellalor.android.data.model.CoinPurchase
import ir.sellalor.android.data.model.Invoice
import ir.sellalor.android.data.model.Organization
import ir.sellalor.android.data.model.Plan
import ir.sellalor.android.data.model.PlatformSettings

import org.json.JSONObject

/** Admin endpoints for organizations, plans and billing. */
object AdminApi {
    /**
     * When valueArray yields null, orEmpty gives an empty list, and optJSONObject returns null for
     * entries that are not objects, so mapNotNull drops them. The other list readers below follow
     * the same pattern.
     */
    suspend fun organizations(): List<Organization> =
        Http.get("api/admin/organizations").valueArray()?.let { arr -> (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(Organization::fromJson) } }.orEmpty()

    suspend fun plans(): List<Plan> =
        Http.get("api/admin/plans").valueArray()?.let { arr -> (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(Plan::fromJson) } }.orEmpty()

    suspend fun createOrganization(name: String, slug: String, ownerMobile: String, ownerName: String?, planId: Long): ApiResult {
        // JSONObject.NULL sends an explicit JSON null, because org.json's put with a Kotlin null
        // would remove the key instead of writing it.
        val body = JSONObject().put("name", name).put("slug", slug).put("ownerMobile", ownerMobile).put("ownerName", ownerName ?: JSONObject.NULL).put("planId", planId)
        return Http.post("api/admin/organizations", body).asResult()
    }

    /**
     * The flag goes into the path as text, so setOrgActive(7, false) posts to
     * "api/admin/organizations/7/active/false" with no body.
     */
    suspend fun setOrgActive(id: Long, isActive: Boolean): ApiResult =
        Http.post("api/admin/organizations/$id/active/$isActive").asResult()

    /** Optional fields are only sent when given. */
    suspend fun editOrganization(
        id: Long,
        name: String,
        planId: Long,
        subscriptionExpireDate: String?,
        isActive: Boolean,
        autoBuyFeePerCode: Int? = null,
        botEnabled: Boolean? = null,
        lowCoinAlertThreshold: Long? = null
    ): ApiResult {
        // The id is sent both in the path and in the body, and the core fields, including the
        // nullable expire date and fee, are always present.
        val body = JSONObject()
            .put("id", id)
            .put("name", name)
            .put("planId", planId)
            .put("subscriptionExpireDate", subscriptionExpireDate ?: JSONObject.NULL)
            .put("isActive", isActive)
            .put("autoBuyFeePerCode", autoBuyFeePerCode ?: JSONObject.NULL)
        // Unlike autoBuyFeePerCode, a null here leaves the key out of the body entirely rather
        // than sending JSON null.
        botEnabled?.let { body.put("botEnabled", it) }
        lowCoinAlertThreshold?.let { body.put("lowCoinAlertThreshold", it) }
        return Http.put("api/admin/organizations/$id", body).asResult()
    }

    suspend fun invoices(organizationId: Long? = null): List<Invoice> {
        // A null organizationId lists across all organizations, while 5 gives
        // "api/admin/billing/invoices?organizationId=5".
        val q = if (organizationId == null) "" else "?organizationId=$organizationId"
        return Http.get("api/admin/billing/invoices$q").valueArray()?.let { arr -> (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(Invoice::fromJson) } }.orEmpty()
    }

    suspend fun createInvoice(organizationId: Long, amountToman: Long, coins: Int, bonusTickets: Int?, note: String?): ApiResult {
        // The nullable bonusTickets and note are written as explicit JSON nulls, so every key is
        // present in each request.
        val body = JSONObject()
            .put("organizationId", organizationId)
            .put("amountToman", amountToman)
            .put("coins", coins)
            .put("bonusTickets", bonusTickets ?: JSONObject.NULL)
            .put("note", note ?: JSONObject.NULL)
        return Http.post("api/admin/billing/invoices", body).asResult()
    }

    suspend fun confirmInvoice(id: Long): ApiResult =
        Http.post("api/admin/billing/invoices/$id/confirm").asResult()

    suspend fun cancelInvoice(id: Long): ApiResult =
        Http.post("api/admin/billing/invoices/$id/cancel").asResult()

    suspend fun billingPackages(): List<CoinPackage> =
        Http.get("api/admin/billing/packages").valueArray()?.let { arr -> (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(CoinPackage::fromJson) } }.orEmpty()

    suspend fun createPackage(
        title: String,
        coins: Int,
        priceToman: Long,
        compareAtPriceToman: Long?,
        bonusTickets: Int,
        organizationId: Long?,
        sortOrder: Int
    ): ApiResult {
        // Here bonusTickets and sortOrder are required, but compareAtPriceToman and organizationId
        // may be null and go out as explicit JSON nulls.
        val body = JSONObject()
            .put("title", title)
            .put("coins", coins)
            .put("priceToman", priceToman)
            .put("compareAtPriceToman", compareAtPriceToman ?: JSONObject.NULL)
            .put("bonusTickets", bonusTickets)
            .put("organizationId", organizationId ?: JSONObject.NULL)
            .put("sortOrder", sortOrder)
        return Http.post("api/admin/billing/packages", body).asResult()
    }

    suspend fun editPackage(
        id: Long,
        title: String,
        coins: Int,
        priceToman: Long,
        compareAtPriceToman: Long?,
        bonusTickets: Int,
        organizationId: Long?,
        sortOrder: Int,
        isActive: Boolean
    ): ApiResult {
        // This carries the same fields as createPackage plus id and isActive, so an edit sends the
        // full package rather than a partial change.
        val body = JSONObject()
            .put("id", id)
            .put("title", title)
            .put("coins", coins)
            .put("priceToman", priceToman)
            .put("compareAtPriceToman", compareAtPriceToman ?: JSONObject.NULL)
            .put("bonusTickets", bonusTickets)
            .put("organizationId", organizationId ?: JSONObject.NULL)
            .put("sortOrder", sortOrder)
            .put("isActive", isActive)
        return Http.put("api/admin/billing/packages/$id", body).asResult()
    }

    /**
     * Works like setOrgActive: for example, setPackageActive(3, true) posts to
     * "api/admin/billing/packages/3/active/true".
     */
    suspend fun setPackageActive(id: Long, isActive: Boolean): ApiResult =
        Http.post("api/admin/billing/packages/$id/active/$isActive").asResult()

    suspend fun deletePackage(id: Long): ApiResult =
        Http.delete("api/admin/billing/packages/$id").asResult()

    suspend fun purchases(organizationId: Long? = null): List<CoinPurchase> {
        val q = if (organizationId == null) "" else "?organizationId=$organizationId"
        // Filtering works like invoices: omitting organizationId leaves the query string empty.
        return Http.get("api/admin/billing/purchases$q").valueArray()?.let { arr -> (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(CoinPurchase::fromJson) } }.orEmpty()
    }

    suspend fun verifyPurchase(id: Long): ApiResult =
        Http.post("api/admin/billing/purchases/$id/verify").asResult()

    suspend fun forceConfirmPurchase(id: Long): ApiResult =
        Http.post("api/admin/billing/purchases/$id/force-confirm").asResult()

    /**
     * The result is null when valueObject yields no object, so callers must handle a missing
     * settings response.
     */
    suspend fun billingSettings(): PlatformSettings? =
        Http.get("api/admin/billing/settings").valueObject()?.let(PlatformSettings::fromJson)

    suspend fun updateBillingSettings(settings: PlatformSettings): ApiResult {
        // Only these four settings fields are sent, and a null supportContact goes out as explicit
        // JSON null.
        val body = JSONObject()
            .put("initialCoins", settings.initialCoins)
            .put("initialTickets", settings.initialTickets)
            .put("ticketBonusPercent", settings.ticketBonusPercent)
            .put("supportContact", settings.supportContact ?: JSONObject.NULL)
        return Http.put("api/admin/billing/settings", body).asResult()
    }
}
