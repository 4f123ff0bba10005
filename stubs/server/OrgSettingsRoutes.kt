// Part of the replacement backend (see ReplacementServer.kt): the owner's organization settings —
// the organization with its branding, the members and adding a seller by the code sent to the
// seller's mobile, the sellers' sales report worked out from the purchases, prize profiles, the
// coin packages offered and their purchases (the gateway is outside: a purchase stays unpaid),
// and the auto-buy bot settings. The caller's membership and organization come from OrgRoutes.kt.
package ir.sellalor.server

import java.time.YearMonth
import org.json.JSONArray
import org.json.JSONObject

private val MOBILE = Regex("09\\d{9}")

private val ORG_FIELDS = arrayOf(
    "id", "name", "slug", "planId", "logoUrl", "faviconUrl", "primaryColor", "supportPhone",
    "subscriptionExpireDate", "receiptHeader", "receiptFooter", "receiptTemplate", "autoBuyFeePerCode",
    "botEnabled", "lowCoinAlertThreshold",
)

private val BRANDING_FIELDS = listOf("logoUrl", "faviconUrl", "primaryColor", "supportPhone", "receiptHeader", "receiptFooter")

private val BOT_FIELDS = arrayOf(
    "autoBuyEnabled", "cardNumber", "cardHolder", "topUpSuggestions", "reviewerUserId", "manualPaymentReview",
    "topUpTtlMinutes", "paymentFooter", "rejectFooter",
)

/** The caller's organization, for its owner only. */
private fun Req.ownedOrg(): JSONObject {
    if (membership().optString("role") != "Owner") fail("این کار فقط از مالک کسب‌وکار برمی‌آید", 403)
    return organization()
}

private fun Req.orgRows(table: String): List<JSONObject> =
    organization().getLong("id").let { id -> server.rows(table).filter { it.optLong("organizationId") == id } }

/** A seller's membership of the owner's organization; the owner's own is not changed here. */
private fun Req.seller(): JSONObject {
    val orgId = ownedOrg().getLong("id")
    val m = server.byId("memberships", param("id"))?.takeIf { it.optLong("organizationId") == orgId } ?: fail("اپراتور پیدا نشد", 404)
    if (m.optString("role") == "Owner") fail("مالک کسب‌وکار را نمی‌توان تغییر داد")
    return m
}

/** Refuses a mobile that is not valid or whose user already belongs to a business. */
private fun Req.requireJoinable(mobile: String) {
    if (!MOBILE.matches(mobile)) fail("شماره موبایل نامعتبر است")
    val user = server.find("users") { it.optString("mobile") == mobile } ?: return
    if (server.find("memberships") { it.optLong("userId") == user.getLong("id") } != null) fail("این شماره عضو یک کسب‌وکار است")
}

/** Writes the profile's name and items (ranked in their order) into [row]. */
private fun Req.prizeProfileBody(row: JSONObject): JSONObject {
    val name = body.optString("name").trim().ifEmpty { fail("نام پروفایل را وارد کنید") }
    val items = body.optJSONArray("items") ?: JSONArray()
    if (items.length() == 0) fail("دست‌کم یک جایزه لازم است")
    return row.put("name", name).put("items", JSONArray(List(items.length()) { i ->
        val item = items.getJSONObject(i)
        JSONObject().put("rank", i + 1).put("title", item.optString("title").trim().ifEmpty { fail("عنوان جایزه را وارد کنید") })
            .put("amount", item.optLong("amount").coerceAtLeast(0)).put("badge", item.opt("badge") ?: JSONObject.NULL)
            .put("isGrand", item.optBoolean("isGrand"))
    }))
}

private fun Req.prizeProfile(): JSONObject = orgRows("prizeProfiles").firstOrNull { it.optLong("id") == param("id") } ?: fail("پروفایل پیدا نشد", 404)

/** The bot settings kept on the organization, made with their defaults the first time. */
private fun botSettings(org: JSONObject): JSONObject = org.optJSONObject("autoBuySettings")
    ?: JSONObject().put("autoBuyEnabled", false).put("manualPaymentReview", false).put("topUpTtlMinutes", 60)
        .also { org.put("autoBuySettings", it) }

fun ReplacementServer.orgSettingsRoutes() {
    route("GET", "api/org/my") { req ->
        val org = req.organization()
        val members = req.orgRows("memberships")
        val owner = members.firstOrNull { it.optString("role") == "Owner" }?.let { byId("users", it.optLong("userId")) }
        JSONObject(org, ORG_FIELDS).put("isActive", org.optBoolean("isActive", true)).put("memberCount", members.size)
            .put("ownerUserId", owner?.opt("id")).put("ownerName", owner?.opt("name")).put("ownerMobile", owner?.opt("mobile"))
    }

    route("PUT", "api/org/branding") { req ->
        val org = req.ownedOrg()
        val template = if (req.body.isNull("receiptTemplate")) "inline" else req.body.optString("receiptTemplate")
        if (template !in setOf("inline", "vertical")) fail("قالب رسید نامعتبر است")
        BRANDING_FIELDS.forEach { f -> org.put(f, if (req.body.isNull(f)) JSONObject.NULL else req.body.optString(f).trim()) }
        org.put("receiptTemplate", template)
        Reply(null, "برندینگ ذخیره شد")
    }

    // ── Members ──

    route("POST", "api/org/members/invite-otp") { req ->
        req.ownedOrg()
        val mobile = req.body.optString("mobile")
        req.requireJoinable(mobile)
        sendOtp(mobile)
        Reply(null, "کد تأیید به شماره $mobile ارسال شد")
    }

    route("POST", "api/org/members") { req ->
        val org = req.ownedOrg()
        val mobile = req.body.optString("mobile")
        val name = req.body.optString("name").trim().ifEmpty { fail("نام اپراتور را وارد کنید") }
        req.requireJoinable(mobile)
        if (!takeOtp(mobile, req.body.optString("otpCode"))) fail("کد تأیید نادرست یا منقضی است")
        val user = find("users") { it.optString("mobile") == mobile }
            ?: insert("users", JSONObject().put("mobile", mobile).put("roleId", 2).put("isVerified", false).put("permissions", JSONArray()))
        user.put("name", name)
        insert("memberships", JSONObject().put("organizationId", org.getLong("id")).put("userId", user.getLong("id"))
            .put("role", "Seller").put("isActive", true))
        Reply(null, "اپراتور اضافه شد")
    }

    route("PUT", "api/org/members/{id}") { req ->
        val m = req.seller()
        val name = req.body.optString("name").trim().ifEmpty { fail("نام اپراتور را وارد کنید") }
        byId("users", m.optLong("userId"))!!.put("name", name)
        null
    }

    route("POST", "api/org/members/{id}/active/{flag}") { req ->
        val active = req.params["flag"]?.toBooleanStrictOrNull() ?: fail("وضعیت نامعتبر است")
        req.seller().put("isActive", active)
        null
    }

    route("DELETE", "api/org/members/{id}") { req ->
        val m = req.seller()
        removeWhere("memberships") { it === m }
        null
    }

    // ── Sellers' sales: the codes of the purchases each seller made, per raffle ──

    route("GET", "api/raffles/seller-stats") { req ->
        req.ownedOrg()
        val raffleId = req.query["raffleId"]?.toLongOrNull()
        val raffles = req.orgRows("raffles").filter { raffleId == null || it.getLong("id") == raffleId }.associateBy { it.getLong("id") }
        val thisMonth = YearMonth.now()
        val month = { p: JSONObject -> YearMonth.parse(p.optString("purchasedAt").take(7)) }
        val inPeriod: (JSONObject) -> Boolean = when (req.query["period"]) {
            null, "all" -> { _ -> true }
            "this-month" -> { p -> month(p) == thisMonth }
            "prev-month" -> { p -> month(p) == thisMonth.minusMonths(1) }
            else -> fail("بازه نامعتبر است")
        }
        val codes = { p: JSONObject -> p.optJSONArray("codes")?.length() ?: 0 }
        val amount = { p: JSONObject -> codes(p) * raffles.getValue(p.optLong("raffleId")).optLong("codePrice") }
        val purchases = rows("purchases").filter { it.optLong("raffleId") in raffles && it.optLong("sellerUserId") > 0 }
        JSONArray(purchases.groupBy { it.optLong("sellerUserId") }.mapNotNull { (sellerId, all) ->
            val list = all.filter(inPeriod).ifEmpty { return@mapNotNull null }
            val seller = byId("users", sellerId)
            JSONObject().put("sellerUserId", sellerId).put("sellerName", seller?.opt("name")).put("sellerMobile", seller?.opt("mobile"))
                .put("thisMonthSold", all.filter { month(it) == thisMonth }.sumOf(codes)).put("soldCount", list.sumOf(codes))
                .put("purchaseCount", list.size).put("totalAmount", list.sumOf(amount))
                .put("byRaffle", JSONArray(list.groupBy { it.optLong("raffleId") }.map { (id, ps) ->
                    JSONObject().put("raffleId", id).put("raffleName", raffles.getValue(id).optString("name"))
                        .put("soldCount", ps.sumOf(codes)).put("purchaseCount", ps.size).put("amount", ps.sumOf(amount))
                }))
        }.sortedByDescending { it.getInt("soldCount") })
    }

    // ── Prize profiles (the list comes with the prizes' routes) ──

    route("POST", "api/prize-profiles") { req ->
        val orgId = req.ownedOrg().getLong("id")
        insert("prizeProfiles", req.prizeProfileBody(JSONObject().put("organizationId", orgId)))
    }

    route("PUT", "api/prize-profiles/{id}") { req ->
        req.ownedOrg()
        req.prizeProfileBody(req.prizeProfile())
    }

    route("DELETE", "api/prize-profiles/{id}") { req ->
        req.ownedOrg()
        val p = req.prizeProfile()
        removeWhere("prizeProfiles") { it === p }
        null
    }

    // ── Coin packages: the global ones and the organization's own, active; a purchase waits for the gateway ──

    fun Req.offered(): List<JSONObject> = organization().getLong("id").let { orgId ->
        rows("coinPackages").filter { it.optBoolean("isActive", true) && (it.isNull("organizationId") || it.optLong("organizationId") == orgId) }
    }

    route("GET", "api/org/wallet/packages") { req -> JSONArray(req.offered().sortedBy { it.optInt("sortOrder") }) }

    route("POST", "api/org/wallet/purchases") { req ->
        val org = req.ownedOrg()
        val pkg = req.offered().firstOrNull { it.optLong("id") == req.body.optLong("packageId") } ?: fail("بسته پیدا نشد", 404)
        val purchase = insert("coinPurchases", JSONObject().put("organizationId", org.getLong("id")).put("packageId", pkg.getLong("id"))
            .put("packageTitle", pkg.optString("title")).put("coins", pkg.optInt("coins")).put("bonusTickets", pkg.optInt("bonusTickets"))
            .put("amountToman", pkg.optLong("priceToman")).put("status", "Pending").put("creationDate", nowIso()))
        val id = purchase.getLong("id")
        // The gateway's page; nothing here answers it, so the purchase stays unpaid.
        val url = "https://gateway.example/pay/coin-$id"
        purchase.put("purchaseNumber", "CP-$id").put("paymentUrl", url)
        JSONObject().put("purchaseId", id).put("paymentUrl", url)
    }

    // ── Auto-buy bot settings: PUT changes only the fields it is given ──

    route("GET", "api/org/autobuy/settings") { req ->
        val org = req.organization()
        val s = botSettings(org)
        JSONObject(s, BOT_FIELDS).put("hasBotToken", org.has("botToken")).put("botUsername", org.opt("botUsername"))
            .put("botTitle", org.opt("botTitle"))
            .put("reviewerName", if (s.isNull("reviewerUserId")) null else byId("users", s.optLong("reviewerUserId"))?.opt("name"))
    }

    route("PUT", "api/org/autobuy/settings") { req ->
        val org = req.ownedOrg()
        if (!org.optBoolean("botEnabled")) fail("ربات برای این کسب‌وکار فعال نیست", 403)
        val b = req.body
        if (!b.isNull("reviewerUserId") && req.orgRows("memberships").none { it.optLong("userId") == b.optLong("reviewerUserId") }) {
            fail("بررسی‌کننده باید عضو کسب‌وکار باشد")
        }
        if (!b.isNull("topUpTtlMinutes") && b.optInt("topUpTtlMinutes") <= 0) fail("مهلت پرداخت باید بیشتر از صفر باشد")
        val s = botSettings(org)
        BOT_FIELDS.filterNot { b.isNull(it) }.forEach { s.put(it, b.get(it)) }
        Reply(null, "تنظیمات ربات ذخیره شد")
    }
}
