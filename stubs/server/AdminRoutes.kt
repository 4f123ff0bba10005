// Part of the replacement backend (see ReplacementServer.kt): the platform admin's side — the
// organizations (creating one creates its owner and Owner membership) and plans, and billing: coin
// packages, the organizations' online purchases (the gateway is outside: asked to verify, it
// answers unpaid, so a purchase stays pending until credited by hand), invoices paid outside the
// app, and the platform settings. Every path is refused (403) to a caller without the admin
// permission.
package ir.sellalor.server

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

private const val ADMIN_PERMISSION = 10112
private val MOBILE = Regex("09\\d{9}")
private val SLUG = Regex("[a-z0-9-]+")

private fun Req.requireAdmin() {
    val perms = user().optJSONArray("permissions") ?: JSONArray()
    if ((0 until perms.length()).none { perms.optInt(it) == ADMIN_PERMISSION }) fail("این بخش فقط برای مدیر سامانه است", 403)
}

/** Adds a route that only an admin may call. */
private fun ReplacementServer.admin(method: String, path: String, handler: (Req) -> Any?) =
    route(method, path) { req -> req.requireAdmin(); handler(req) }

/** A body field that is absent or JSON null reads as null (optString would give "null"). */
private fun JSONObject.strOrNull(key: String): String? = if (isNull(key)) null else optString(key).trim().ifEmpty { null }

private fun ReplacementServer.plan(id: Long): JSONObject = byId("plans", id) ?: fail("پلن پیدا نشد")

private fun ReplacementServer.orgById(id: Long): JSONObject = byId("organizations", id) ?: fail("کسب‌وکار پیدا نشد", 404)

/** The organization as the admin list shows it: with its owner, plan and member count. */
private fun ReplacementServer.adminOrgJson(org: JSONObject): JSONObject {
    val members = rows("memberships").filter { it.optLong("organizationId") == org.getLong("id") }
    val owner = members.firstOrNull { it.optString("role") == "Owner" }?.let { byId("users", it.optLong("userId")) }
    return JSONObject(org.toString()).put("isActive", org.optBoolean("isActive", true)).put("memberCount", members.size)
        .put("ownerUserId", owner?.opt("id")).put("ownerName", owner?.opt("name")).put("ownerMobile", owner?.opt("mobile"))
        .put("planName", byId("plans", org.optLong("planId"))?.opt("name"))
}

/** A copy of [row] with the name of its organization. */
private fun ReplacementServer.withOrgName(row: JSONObject): JSONObject =
    JSONObject(row.toString()).put("organizationName", byId("organizations", row.optLong("organizationId"))?.opt("name"))

/** The rows of [table], of one organization when the query names it, newest first. */
private fun Req.rowsByOrg(table: String): JSONArray {
    val orgId = query["organizationId"]?.toLongOrNull()
    return JSONArray(server.rows(table).filter { orgId == null || it.optLong("organizationId") == orgId }
        .sortedByDescending { it.optLong("id") }.map { server.withOrgName(it) })
}

/** Adds coins and bonus tickets to the organization's wallet. */
private fun ReplacementServer.credit(orgId: Long, coins: Int, tickets: Int) {
    val org = orgById(orgId)
    org.put("coinBalance", org.optLong("coinBalance") + coins)
    org.put("correctionTicketBalance", org.optInt("correctionTicketBalance") + tickets)
}

/** Writes a package's fields from the request into [row]. */
private fun Req.packageBody(row: JSONObject): JSONObject {
    val b = body
    val title = b.strOrNull("title") ?: fail("عنوان بسته را وارد کنید")
    val coins = b.optInt("coins")
    val price = b.optLong("priceToman")
    if (coins <= 0 || price <= 0) fail("تعداد سکه و قیمت باید بیشتر از صفر باشد")
    val compareAt = if (b.isNull("compareAtPriceToman")) null else b.optLong("compareAtPriceToman")
    val orgId = if (b.isNull("organizationId")) null else server.orgById(b.optLong("organizationId")).getLong("id")
    return row.put("title", title).put("coins", coins).put("priceToman", price)
        .put("compareAtPriceToman", compareAt ?: JSONObject.NULL).put("bonusTickets", b.optInt("bonusTickets").coerceAtLeast(0))
        .put("organizationId", orgId ?: JSONObject.NULL).put("sortOrder", b.optInt("sortOrder"))
}

private fun Req.pendingRow(table: String, missing: String): JSONObject {
    val row = server.byId(table, param("id")) ?: fail(missing, 404)
    if (row.optString("status") != "Pending") fail("این مورد دیگر در انتظار پرداخت نیست")
    return row
}

fun ReplacementServer.adminRoutes() {
    // ── Organizations and plans ──

    admin("GET", "api/admin/organizations") { JSONArray(rows("organizations").map { adminOrgJson(it) }) }

    admin("GET", "api/admin/plans") { JSONArray(rows("plans")) }

    admin("POST", "api/admin/organizations") { req ->
        val b = req.body
        val name = b.strOrNull("name") ?: fail("نام کسب‌وکار را وارد کنید")
        val slug = b.optString("slug").trim()
        if (!SLUG.matches(slug)) fail("نامک فقط از حروف کوچک انگلیسی، رقم و خط تیره است")
        if (find("organizations") { it.optString("slug") == slug } != null) fail("این نامک قبلاً ثبت شده است")
        val mobile = b.optString("ownerMobile")
        if (!MOBILE.matches(mobile)) fail("شماره موبایل مالک نامعتبر است")
        val plan = plan(b.optLong("planId"))
        val existing = find("users") { it.optString("mobile") == mobile }
        if (existing != null && find("memberships") { it.optLong("userId") == existing.getLong("id") } != null) {
            fail("این شماره عضو یک کسب‌وکار است")
        }
        val owner = existing ?: insert("users", JSONObject().put("mobile", mobile).put("roleId", 2).put("isVerified", false)
            .put("permissions", JSONArray()))
        b.strOrNull("ownerName")?.let { owner.put("name", it) }
        // A new organization starts with the platform's initial coins and tickets of this moment.
        val settings = db.getJSONObject("settings")
        val org = insert("organizations", JSONObject().put("name", name).put("slug", slug).put("planId", plan.getLong("id"))
            .put("isActive", true).put("botEnabled", false).put("coinBalance", settings.optLong("initialCoins"))
            .put("correctionTicketBalance", settings.optInt("initialTickets")))
        insert("memberships", JSONObject().put("organizationId", org.getLong("id")).put("userId", owner.getLong("id"))
            .put("role", "Owner").put("isActive", true))
        Reply(adminOrgJson(org), "کسب‌وکار ایجاد شد")
    }

    // Optional fields change only when given; a negative low-coin threshold goes back to the
    // platform default (none stored).
    admin("PUT", "api/admin/organizations/{id}") { req ->
        val org = orgById(req.param("id"))
        val b = req.body
        val name = b.strOrNull("name") ?: fail("نام کسب‌وکار را وارد کنید")
        val plan = plan(b.optLong("planId"))
        val expire = b.strOrNull("subscriptionExpireDate")?.also {
            runCatching { LocalDate.parse(it) }.getOrNull() ?: fail("تاریخ انقضا نامعتبر است (مثل 2025-12-31)")
        }
        org.put("name", name).put("planId", plan.getLong("id")).put("subscriptionExpireDate", expire ?: JSONObject.NULL)
            .put("isActive", b.optBoolean("isActive", org.optBoolean("isActive", true)))
        if (!b.isNull("autoBuyFeePerCode")) org.put("autoBuyFeePerCode", b.optInt("autoBuyFeePerCode").coerceAtLeast(0))
        if (!b.isNull("botEnabled")) org.put("botEnabled", b.optBoolean("botEnabled"))
        if (!b.isNull("lowCoinAlertThreshold")) {
            val t = b.optLong("lowCoinAlertThreshold")
            org.put("lowCoinAlertThreshold", if (t < 0) JSONObject.NULL else t)
        }
        Reply(adminOrgJson(org), "کسب‌وکار به‌روزرسانی شد")
    }

    admin("POST", "api/admin/organizations/{id}/active/{flag}") { req ->
        val active = req.params["flag"]?.toBooleanStrictOrNull() ?: fail("وضعیت نامعتبر است")
        orgById(req.param("id")).put("isActive", active)
        null
    }

    // ── Coin packages ──

    admin("GET", "api/admin/billing/packages") {
        JSONArray(rows("coinPackages").sortedBy { it.optInt("sortOrder") }.map { withOrgName(it) })
    }

    admin("POST", "api/admin/billing/packages") { req ->
        insert("coinPackages", req.packageBody(JSONObject()).put("isActive", true))
    }

    admin("PUT", "api/admin/billing/packages/{id}") { req ->
        val row = byId("coinPackages", req.param("id")) ?: fail("بسته پیدا نشد", 404)
        req.packageBody(row).put("isActive", req.body.optBoolean("isActive", row.optBoolean("isActive", true)))
    }

    admin("POST", "api/admin/billing/packages/{id}/active/{flag}") { req ->
        val active = req.params["flag"]?.toBooleanStrictOrNull() ?: fail("وضعیت نامعتبر است")
        (byId("coinPackages", req.param("id")) ?: fail("بسته پیدا نشد", 404)).put("isActive", active)
        null
    }

    admin("DELETE", "api/admin/billing/packages/{id}") { req ->
        val row = byId("coinPackages", req.param("id")) ?: fail("بسته پیدا نشد", 404)
        removeWhere("coinPackages") { it === row }
        null
    }

    // ── Online purchases ──

    admin("GET", "api/admin/billing/purchases") { req -> req.rowsByOrg("coinPurchases") }

    // The gateway is asked whether the purchase was paid; the ask is recorded, and as nothing here
    // pays, it answers unpaid and the purchase stays pending.
    admin("POST", "api/admin/billing/purchases/{id}/verify") { req ->
        val p = req.pendingRow("coinPurchases", "خرید پیدا نشد")
        insert("gatewayVerifications", JSONObject().put("purchaseId", p.getLong("id")).put("askedAt", nowIso()))
        fail("درگاه پرداخت این خرید را تأیید نکرد؛ خرید در انتظار پرداخت ماند")
    }

    admin("POST", "api/admin/billing/purchases/{id}/force-confirm") { req ->
        val p = req.pendingRow("coinPurchases", "خرید پیدا نشد")
        credit(p.optLong("organizationId"), p.optInt("coins"), p.optInt("bonusTickets"))
        p.put("status", "Paid").put("paidAt", nowIso()).put("gateway", "manual")
        Reply(null, "${p.optInt("coins")} سکه به کیف پول کسب‌وکار اضافه شد")
    }

    // ── Invoices ──

    admin("GET", "api/admin/billing/invoices") { req -> req.rowsByOrg("invoices") }

    admin("POST", "api/admin/billing/invoices") { req ->
        val b = req.body
        val org = orgById(b.optLong("organizationId"))
        val amount = b.optLong("amountToman")
        val coins = b.optInt("coins")
        if (amount <= 0 || coins <= 0) fail("مبلغ و تعداد سکه باید بیشتر از صفر باشد")
        val inv = insert("invoices", JSONObject().put("organizationId", org.getLong("id")).put("amountToman", amount)
            .put("coins", coins).put("bonusTickets", b.optInt("bonusTickets").coerceAtLeast(0)).put("status", "Pending")
            .put("note", b.strOrNull("note") ?: JSONObject.NULL).put("creationDate", nowIso()).put("paidAt", JSONObject.NULL))
        inv.put("invoiceNumber", "INV-${inv.getLong("id")}")
        Reply(withOrgName(inv), "فاکتور صادر شد")
    }

    admin("POST", "api/admin/billing/invoices/{id}/confirm") { req ->
        val inv = req.pendingRow("invoices", "فاکتور پیدا نشد")
        credit(inv.optLong("organizationId"), inv.optInt("coins"), inv.optInt("bonusTickets"))
        inv.put("status", "Paid").put("paidAt", nowIso())
        null
    }

    admin("POST", "api/admin/billing/invoices/{id}/cancel") { req ->
        req.pendingRow("invoices", "فاکتور پیدا نشد").put("status", "Cancelled")
        null
    }

    // ── Platform settings ──

    admin("GET", "api/admin/billing/settings") { JSONObject(db.getJSONObject("settings").toString()) }

    admin("PUT", "api/admin/billing/settings") { req ->
        val b = req.body
        val coins = b.optInt("initialCoins")
        val tickets = b.optInt("initialTickets")
        val percent = b.optInt("ticketBonusPercent")
        if (coins < 0 || tickets < 0 || percent !in 0..100) fail("مقادیر نامعتبر است؛ درصد باید بین ۰ تا ۱۰۰ باشد")
        db.getJSONObject("settings").put("initialCoins", coins).put("initialTickets", tickets)
            .put("ticketBonusPercent", percent).put("supportContact", b.strOrNull("supportContact") ?: JSONObject.NULL)
        null
    }
}
