// Part of the replacement backend (see ReplacementServer.kt): a raffle's purchases (search, edit
// the buyer's contact, cancel an invoice), its prizes (add, edit, delete, apply a prize profile,
// draw a winner by a sold code, clear the winner), the organization's prize profiles (kept by
// OrgSettingsRoutes.kt), and a buyer's record and name. A drawn prize keeps its winner as the
// draw found it: the buyer, the purchase's display name and the buyer's codes in the raffle.
package ir.sellalor.server

import org.json.JSONArray
import org.json.JSONObject

private val BUYER_MOBILE = Regex("09\\d{9}")

private val PRIZE_FIELDS = arrayOf(
    "id", "rank", "title", "amount", "badge", "isGrand", "isDrawn", "winnerNumber", "winnerBuyerId", "winnerName",
    "winnerDisplayName", "winnerMobile", "winnerCodeCount", "winnerCodes", "drawnAt",
)

private val WINNER_FIELDS = PRIZE_FIELDS.filter { it.startsWith("winner") } + "drawnAt"

private fun JSONArray?.numbers(): List<Int> = if (this == null) emptyList() else List(length()) { optInt(it) }

/** A text field of [o]: null when absent, JSON null or blank. */
private fun text(o: JSONObject, name: String): String? = if (o.isNull(name)) null else o.optString(name).trim().ifEmpty { null }

private fun ReplacementServer.orgRaffles(orgId: Long): Map<Long, JSONObject> =
    rows("raffles").filter { it.optLong("organizationId") == orgId }.associateBy { it.getLong("id") }

private fun ReplacementServer.rafflePrizes(raffleId: Long): List<JSONObject> =
    rows("prizes").filter { it.optLong("raffleId") == raffleId }.sortedBy { it.optInt("rank") }

/** The prize as data/model/RafflePrize reads it, with the winner's wins in the organization. */
private fun ReplacementServer.prizeJson(p: JSONObject, orgId: Long): JSONObject {
    val o = JSONObject(p, PRIZE_FIELDS)
    if (p.optBoolean("isDrawn") && !p.isNull("winnerBuyerId")) {
        val raffles = orgRaffles(orgId)
        o.put("winnerOrgWinCount", rows("prizes").count {
            it.optBoolean("isDrawn") && it.optLong("winnerBuyerId") == p.getLong("winnerBuyerId") && it.optLong("raffleId") in raffles
        })
    }
    return o
}

private fun Req.prize(raffle: JSONObject): JSONObject =
    server.rafflePrizes(raffle.getLong("id")).firstOrNull { it.optLong("id") == param("pid") } ?: fail("جایزه پیدا نشد", 404)

/** Writes the prize form (title, amount, badge, grand) into [row]. */
private fun Req.prizeFields(row: JSONObject): JSONObject = row
    .put("title", text(body, "title") ?: fail("عنوان جایزه را وارد کنید"))
    .put("amount", body.optLong("amount").coerceAtLeast(0))
    .put("badge", text(body, "badge") ?: JSONObject.NULL)
    .put("isGrand", body.optBoolean("isGrand"))

/** A purchase of a raffle of the caller's organization, with its raffle, else 404. */
private fun Req.orgPurchase(): Pair<JSONObject, JSONObject> {
    val purchase = server.byId("purchases", param("id")) ?: fail("فاکتور پیدا نشد", 404)
    val raffle = server.byId("raffles", purchase.optLong("raffleId"))
        ?.takeIf { it.optLong("organizationId") == organization().getLong("id") } ?: fail("فاکتور پیدا نشد", 404)
    return purchase to raffle
}

/** The owner or the purchase's own seller may change it; answers whether the caller is the owner. */
private fun Req.requirePurchaseManager(purchase: JSONObject): Boolean {
    val owner = membership().optString("role") == "Owner"
    if (!owner && purchase.optLong("sellerUserId") != user().getLong("id")) {
        fail("فقط فروشنده‌ی این فاکتور یا مالک کسب‌وکار می‌تواند آن را تغییر دهد", 403)
    }
    return owner
}

/** A user who bought in (or won in) a raffle of the caller's organization, else 404. */
private fun Req.orgBuyer(): JSONObject {
    val raffles = server.orgRaffles(organization().getLong("id"))
    val uid = param("uid")
    val known = server.rows("purchases").any { it.optLong("buyerUserId") == uid && it.optLong("raffleId") in raffles } ||
        server.rows("prizes").any { it.optLong("winnerBuyerId") == uid && it.optLong("raffleId") in raffles }
    return server.byId("users", uid)?.takeIf { known } ?: fail("خریدار پیدا نشد", 404)
}

private fun matchesSearch(p: JSONObject, q: String, by: String?): Boolean = when (by) {
    "mobile" -> text(p, "buyerMobile")?.contains(q) == true
    "name" -> listOf("buyerName", "buyerDisplayName").any { text(p, it)?.contains(q, ignoreCase = true) == true }
    "id" -> p.optLong("id").toString() == q
    else -> q.toIntOrNull()?.let { it in p.optJSONArray("codes").numbers() } == true
}

fun ReplacementServer.prizeRoutes() {
    // ── Purchases ──

    route("GET", "api/raffles/{id}/purchases") { req ->
        val raffle = req.raffle()
        val q = req.query["search"].orEmpty().trim()
        JSONArray(rafflePurchases(raffle.getLong("id")).map { purchaseJson(it) }
            .filter { q.isEmpty() || matchesSearch(it, q, req.query["searchBy"]) }
            .sortedByDescending { it.optString("purchasedAt") })
    }

    // A new mobile moves the purchase to that mobile's user (made when there is none); the name
    // is the buyer's.
    route("PUT", "api/purchases/{id}") { req ->
        val (purchase, _) = req.orgPurchase()
        req.requirePurchaseManager(purchase)
        val b = req.body
        val mobile = text(b, "buyerMobile")
        if (mobile != null && !BUYER_MOBILE.matches(mobile)) fail("شماره موبایل نامعتبر است")
        val name = text(b, "buyerName")
        val current = byId("users", purchase.optLong("buyerUserId"))
        val buyer = if (mobile == null || mobile == current?.optString("mobile")) current
        else find("users") { it.optString("mobile") == mobile } ?: insert("users", JSONObject().put("name", name ?: "")
            .put("mobile", mobile).put("roleId", 2).put("isVerified", false).put("permissions", JSONArray()))
        if (buyer != null) {
            purchase.put("buyerUserId", buyer.getLong("id"))
            if (name != null) buyer.put("name", name)
        }
        purchase.put("buyerDisplayName", text(b, "buyerDisplayName") ?: JSONObject.NULL)
            .put("description", text(b, "description") ?: JSONObject.NULL)
        Reply(purchaseJson(purchase), "مخاطب به‌روز شد")
    }

    // Like releasing a code: a seller's cancel uses a correction ticket (413 until coins are
    // confirmed when none is left). The purchase goes and its codes are free again.
    route("POST", "api/purchases/{id}/cancel") { req ->
        val (purchase, raffle) = req.orgPurchase()
        if (raffle.optBoolean("isDrawLocked")) fail("دوره بسته است؛ فروش و تغییر کدها ممکن نیست")
        if (!req.requirePurchaseManager(purchase)) req.useCorrection(req.query["confirmCoinCharge"] == "true")
        removeWhere("purchases") { it === purchase }
        if (req.query["refundWallet"] != "false") refundBotFactor(purchase.getLong("id"), req.user().getLong("id"))
        Reply(null, "فاکتور باطل شد و کدها آزاد شدند")
    }

    // ── Prizes ──

    route("GET", "api/raffles/{id}/prizes") { req ->
        val orgId = req.organization().getLong("id")
        JSONArray(rafflePrizes(req.raffle().getLong("id")).map { prizeJson(it, orgId) })
    }

    route("POST", "api/raffles/{id}/prizes") { req ->
        val id = req.raffle().getLong("id")
        val row = JSONObject().put("raffleId", id).put("rank", rafflePrizes(id).size + 1).put("isDrawn", false)
        prizeJson(insert("prizes", req.prizeFields(row)), req.organization().getLong("id"))
    }

    route("PUT", "api/raffles/{id}/prizes/{pid}") { req ->
        val prize = req.prize(req.raffle())
        prizeJson(req.prizeFields(prize), req.organization().getLong("id"))
    }

    // The others keep their order; their ranks close the gap.
    route("DELETE", "api/raffles/{id}/prizes/{pid}") { req ->
        val raffle = req.raffle()
        val id = raffle.getLong("id")
        val prize = req.prize(raffle)
        removeWhere("prizes") { it === prize }
        rafflePrizes(id).forEachIndexed { i, p -> p.put("rank", i + 1) }
        null
    }

    // The profile's items take the place of the raffle's prizes, unless a winner is drawn.
    route("POST", "api/raffles/{id}/prizes/apply-profile") { req ->
        val id = req.raffle().getLong("id")
        val orgId = req.organization().getLong("id")
        val profile = find("prizeProfiles") { it.optLong("id") == req.body.optLong("profileId") && it.optLong("organizationId") == orgId }
            ?: fail("پروفایل پیدا نشد", 404)
        if (rafflePrizes(id).any { it.optBoolean("isDrawn") }) fail("برای این دوره برنده ثبت شده است؛ پروفایل اعمال نمی‌شود")
        removeWhere("prizes") { it.optLong("raffleId") == id }
        val items = profile.optJSONArray("items") ?: JSONArray()
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            insert("prizes", JSONObject().put("raffleId", id).put("rank", i + 1).put("title", item.optString("title"))
                .put("amount", item.optLong("amount")).put("badge", item.opt("badge") ?: JSONObject.NULL)
                .put("isGrand", item.optBoolean("isGrand")).put("isDrawn", false))
        }
        Reply(null, "پروفایل جوایز اعمال شد")
    }

    // The winner is the buyer of the sold code; an unsold code is refused.
    route("POST", "api/raffles/{id}/prizes/{pid}/draw") { req ->
        val raffle = req.raffle()
        val prize = req.prize(raffle)
        if (prize.optBoolean("isDrawn")) fail("برنده‌ی این جایزه پیش‌تر ثبت شده است", 409)
        val number = req.body.optInt("codeNumber", -1)
        val purchases = rafflePurchases(raffle.getLong("id"))
        val purchase = purchases.firstOrNull { number in it.optJSONArray("codes").numbers() } ?: fail("این کد فروخته نشده است")
        val buyerId = purchase.optLong("buyerUserId")
        val buyer = byId("users", buyerId)
        val codes = purchases.filter { it.optLong("buyerUserId") == buyerId }.flatMap { it.optJSONArray("codes").numbers() }.sorted()
        prize.put("isDrawn", true).put("winnerNumber", number).put("winnerBuyerId", buyerId)
            .put("winnerName", buyer?.opt("name")).put("winnerDisplayName", purchase.opt("buyerDisplayName"))
            .put("winnerMobile", buyer?.opt("mobile")).put("winnerCodeCount", codes.size).put("winnerCodes", JSONArray(codes))
            .put("drawnAt", nowIso())
        Reply(prizeJson(prize, req.organization().getLong("id")), "برنده ثبت شد")
    }

    route("DELETE", "api/raffles/{id}/prizes/{pid}/winner") { req ->
        val prize = req.prize(req.raffle())
        WINNER_FIELDS.forEach { prize.remove(it) }
        prize.put("isDrawn", false)
        null
    }

    route("GET", "api/prize-profiles") { req ->
        val orgId = req.organization().getLong("id")
        JSONArray(rows("prizeProfiles").filter { it.optLong("organizationId") == orgId }.map { JSONObject(it, arrayOf("id", "name", "items")) })
    }

    // ── Buyers ──

    route("GET", "api/raffles/buyers/{uid}/stats") { req ->
        val user = req.orgBuyer()
        val uid = user.getLong("id")
        val raffles = orgRaffles(req.organization().getLong("id"))
        val purchases = rows("purchases").filter { it.optLong("buyerUserId") == uid && it.optLong("raffleId") in raffles }
        val wins = rows("prizes").filter { it.optBoolean("isDrawn") && it.optLong("winnerBuyerId") == uid && it.optLong("raffleId") in raffles }
        JSONObject().put("userId", uid).put("name", user.opt("name")).put("mobile", user.opt("mobile"))
            .put("totalCodes", purchases.sumOf { it.optJSONArray("codes").numbers().size })
            .put("rafflesParticipated", purchases.map { it.optLong("raffleId") }.distinct().size)
            .put("winCount", wins.size)
            .put("wins", JSONArray(wins.sortedByDescending { it.optString("drawnAt") }.map { w ->
                val r = raffles.getValue(w.optLong("raffleId"))
                JSONObject().put("raffleId", r.getLong("id")).put("raffleName", r.optString("name")).put("rank", w.optInt("rank"))
                    .put("prizeTitle", w.optString("title")).put("amount", w.optLong("amount")).put("codeNumber", w.optInt("winnerNumber"))
                    .put("isGrand", w.optBoolean("isGrand")).put("drawnAt", w.opt("drawnAt")).put("raffleEndNumber", r.optInt("endNumber"))
            }))
            .put("purchases", JSONArray(purchases.sortedByDescending { it.optString("purchasedAt") }.map { p ->
                val r = raffles.getValue(p.optLong("raffleId"))
                JSONObject().put("purchaseId", p.getLong("id")).put("raffleId", r.getLong("id")).put("raffleName", r.optString("name"))
                    .put("buyerDisplayName", p.opt("buyerDisplayName")).put("codes", p.optJSONArray("codes") ?: JSONArray())
                    .put("purchasedAt", p.opt("purchasedAt")).put("raffleEndNumber", r.optInt("endNumber"))
            }))
    }

    // The drawn prizes keep the winner's name as it now is.
    route("PUT", "api/raffles/buyers/{uid}/name") { req ->
        val user = req.orgBuyer()
        val name = text(req.body, "name") ?: fail("نام را وارد کنید")
        user.put("name", name)
        rows("prizes").filter { it.optLong("winnerBuyerId") == user.getLong("id") }.forEach { it.put("winnerName", name) }
        Reply(null, "نام به‌روز شد")
    }
}
