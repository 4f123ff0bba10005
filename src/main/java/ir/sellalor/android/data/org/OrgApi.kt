/*
 * Wraps the organization endpoints as suspend calls on the shared Http client, with one request
 * per function and no state kept between calls. Reads pass the response through valueObject or
 * valueArray into model types, and fall back to null or an empty list. Writes build a JSONObject
 * body and return the call's ApiResult. Only startCoinPurchase hands back the raw response object.
 */
package ir.sellalor.android.data.org

import ir.sellalor.android.core.network.ApiResult
import ir.sellalor.android.core.network.Http
import ir.sellalor.android.core.network.asResult
import ir.sellalor.android.core.network.valueArray
import ir.sellalor.android.core.network.valueObject
import ir.sellalor.android.data.model.CoinPackage
import ir.sellalor.android.data.model.Member
import ir.sellalor.android.data.model.OrgWallet
import ir.sellalor.android.data.model.Organization
import org.json.JSONObject

/** /api/org — organization info, memberships and coin wallet. */
object OrgApi {
    suspend fun myOrganization(): Organization? =
        Http.get("api/org/my").valueObject()?.let(Organization::fromJson)

    /**
     * All seven keys are always sent. A null argument becomes JSONObject.NULL because org.json's
     * put with a plain null removes the key rather than writing a JSON null, so passing null sends
     * an explicit null for that field.
     */
    suspend fun updateBranding(
        logoUrl: String?, faviconUrl: String?, primaryColor: String?,
        supportPhone: String?, receiptHeader: String? = null,
        receiptFooter: String? = null, receiptTemplate: String? = null,
    ): ApiResult =
        Http.put(
            "api/org/branding",
            JSONObject()
                .put("logoUrl", logoUrl ?: JSONObject.NULL)
                .put("faviconUrl", faviconUrl ?: JSONObject.NULL)
                .put("primaryColor", primaryColor ?: JSONObject.NULL)
                .put("supportPhone", supportPhone ?: JSONObject.NULL)
                .put("receiptHeader", receiptHeader ?: JSONObject.NULL)
                .put("receiptFooter", receiptFooter ?: JSONObject.NULL)
                .put("receiptTemplate", receiptTemplate ?: JSONObject.NULL),
        ).asResult()

    /**
     * Entries that are not JSON objects give null from optJSONObject and are dropped, so an array
     * of three with one string yields two members. A missing array yields an empty list.
     */
    suspend fun members(): List<Member> =
        Http.get("api/org/members").valueArray()?.let { a -> List(a.length()) { a.optJSONObject(it)?.let(Member::fromJson) }.filterNotNull() }
            ?: emptyList()

    suspend fun requestMemberInviteOtp(mobile: String): ApiResult =
        Http.post("api/org/members/invite-otp", JSONObject().put("mobile", mobile)).asResult()

    suspend fun addSeller(mobile: String, name: String, otpCode: String): ApiResult =
        Http.post("api/org/members", JSONObject().put("mobile", mobile).put("name", name).put("otpCode", otpCode)).asResult()

    suspend fun updateMemberName(id: Long, name: String): ApiResult =
        Http.put("api/org/members/$id", JSONObject().put("name", name)).asResult()

    /**
     * The flag goes into the path as true or false, and no body is sent.
     */
    suspend fun setMemberActive(id: Long, isActive: Boolean): ApiResult =
        Http.post("api/org/members/$id/active/$isActive").asResult()

    suspend fun removeMember(id: Long): ApiResult =
        Http.delete("api/org/members/$id").asResult()

    suspend fun leaveOrganization(): ApiResult =
        Http.post("api/org/members/leave").asResult()

    suspend fun wallet(): OrgWallet? =
        Http.get("api/org/wallet").valueObject()?.let(OrgWallet::fromJson)

    suspend fun coinPackages(): List<CoinPackage> =
        Http.get("api/org/wallet/packages").valueArray()?.let { a -> List(a.length()) { a.optJSONObject(it)?.let(CoinPackage::fromJson) }.filterNotNull() }
            ?: emptyList()

    /**
     * Returns the response object as it is, not through asResult, so the caller must read its
     * fields itself.
     */
    suspend fun startCoinPurchase(packageId: Long): JSONObject? =
        Http.post("api/org/wallet/purchases", JSONObject().put("packageId", packageId))
}
