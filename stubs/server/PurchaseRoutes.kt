// Part of the replacement backend (see ReplacementServer.kt): purchases as the buyer sees them.
package ir.sellalor.server

import org.json.JSONArray
import org.json.JSONObject

/** A purchase with its buyer, seller and raffle filled in, as data/model/Purchase reads it. */
fun ReplacementServer.purchaseJson(p: JSONObject): JSONObject {
    val buyer = byId("users", p.optLong("buyerUserId"))
    val raffle = byId("raffles", p.optLong("raffleId"))
    val org = raffle?.let { byId("organizations", it.optLong("organizationId")) }
    return JSONObject(p, arrayOf("id", "buyerDisplayName", "quantity", "codes", "description", "sellerUserId", "purchasedAt"))
        .put("buyerName", buyer?.opt("name")).put("buyerMobile", buyer?.opt("mobile"))
        .put("sellerName", byId("users", p.optLong("sellerUserId"))?.opt("name"))
        .put("raffleEndNumber", raffle?.optInt("endNumber") ?: 0)
        .put("receiptHeader", org?.opt("receiptHeader")).put("receiptFooter", org?.opt("receiptFooter"))
        .put("receiptTemplate", org?.opt("receiptTemplate"))
}

fun ReplacementServer.purchaseRoutes() {
    route("GET", "api/me/purchases") { req ->
        val userId = req.user().getLong("id")
        JSONArray(rows("purchases").filter { it.optLong("buyerUserId") == userId }
            .sortedByDescending { it.optString("purchasedAt") }.map { purchaseJson(it) })
    }
}
