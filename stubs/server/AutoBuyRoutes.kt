// Part of the replacement backend (see ReplacementServer.kt): the auto-buy bot as the app reviews
// it. The bot itself is an outside service talking to buyers on a messenger; here its records for
// an organization whose bot is on are kept: the buyers' wallets ("botWallets") with their ledger
// ("botLedger") and chat ("botChats"), and the top-up requests ("topUpRequests"), whose amount to
// pay is the requested amount plus a small suffix that tells payments apart. Crediting a request
// (approved, or matched to a bank transaction) raises its wallet and writes a ledger line. Also the
// attention counts the app polls and the organization's push preferences.
package ir.sellalor.server

import org.json.JSONArray
import org.json.JSONObject

/** A chat page, as the app pages it (a full page means older messages may exist). */
private const val CHAT_PAGE = 100

private val TOPUP_FIELDS = arrayOf(
    "id", "state", "requestedRial", "suffixRial", "expireAt", "createdAt", "creditedAt", "walletId", "intentRaffleId",
    "intentQuantity", "matchedTransactionId", "purchaseId", "paymentTrackingCode", "claimedPaid", "claimedPaidAt",
    "resolveNote", "resolvedAt",
)

private val WALLET_FIELDS = arrayOf(
    "id", "rubikaUserId", "displayName", "mobile", "balanceRial", "expiredStrikes", "isSuspended", "suspendedUntil", "createdAt",
)

private val PUSH_PREFS = listOf("paymentClaimed", "reviewRequired", "codeIssued", "refundRequested")

private fun uniqueAmount(r: JSONObject): Long = r.optLong("requestedRial") + r.optLong("suffixRial")

private fun isOpen(r: JSONObject): Boolean = r.optString("state") in setOf("awaiting", "review")

/** The status tab a request is listed under: a claimed payment or one sent back for review needs attention. */
private fun listStatus(r: JSONObject): String = when (val s = r.optString("state")) {
    "review" -> "claimed"
    "awaiting" -> if (r.optBoolean("claimedPaid")) "claimed" else "awaiting"
    else -> s
}

/** The caller's organization when its bot is on. */
private fun Req.botOrg(): JSONObject =
    organization().also { if (!it.optBoolean("botEnabled")) fail("ربات برای این کسب‌وکار فعال نیست", 403) }

private fun Req.botRows(table: String): List<JSONObject> =
    botOrg().getLong("id").let { id -> server.rows(table).filter { it.optLong("organizationId") == id } }

private fun Req.topUp(): JSONObject =
    botRows("topUpRequests").firstOrNull { it.optLong("id") == param("id") } ?: fail("درخواست پیدا نشد", 404)

private fun Req.openTopUp(): JSONObject = topUp().also { if (!isOpen(it)) fail("این درخواست دیگر باز نیست") }

private fun Req.botWallet(): JSONObject =
    botRows("botWallets").firstOrNull { it.optLong("id") == param("id") } ?: fail("کیف پول پیدا نشد", 404)

private fun Req.requireOwner() {
    if (membership().optString("role") != "Owner") fail("این کار فقط از مالک کسب‌وکار برمی‌آید", 403)
}

/** Transactions of the caller's organization a request of [amount] may be matched to. */
private fun Req.freeTransactions(amount: Long): List<JSONObject> {
    val orgId = botOrg().getLong("id")
    val taken = server.rows("topUpRequests").mapNotNull { r -> r.optLong("matchedTransactionId").takeIf { it > 0 } }.toSet()
    return server.rows("transactions").filter {
        it.optLong("organizationId") == orgId && !it.optBoolean("archived") && it.optString("status") != "done" &&
            it.isNull("purchaseId") && it.optLong("id") !in taken && it.optLong("amountRial") == amount
    }
}

/** Moves [wallet]'s balance by [amount] and writes the ledger line for it. */
private fun ReplacementServer.ledgerLine(
    wallet: JSONObject, amount: Long, reason: String, refType: String?, refId: Long?, byUserId: Long?, note: String?,
) {
    val balance = wallet.optLong("balanceRial") + amount
    wallet.put("balanceRial", balance)
    insert("botLedger", JSONObject().put("walletId", wallet.getLong("id")).put("amountRial", amount).put("reason", reason)
        .put("balanceAfterRial", balance).put("refType", refType ?: JSONObject.NULL).put("refId", refId ?: JSONObject.NULL)
        .put("byUserId", byUserId ?: JSONObject.NULL).put("note", note ?: JSONObject.NULL).put("createdAt", nowIso()))
}

private fun Req.resolve(r: JSONObject, state: String, note: String?) {
    val now = nowIso()
    r.put("state", state).put("resolvedAt", now).put("resolvedByUserId", user().getLong("id")).put("resolveNote", note ?: JSONObject.NULL)
    if (state != "credited") return
    r.put("creditedAt", now)
    val wallet = server.byId("botWallets", r.optLong("walletId")) ?: fail("کیف پول خریدار پیدا نشد", 404)
    server.ledgerLine(wallet, uniqueAmount(r), "topup", "topup", r.getLong("id"), user().getLong("id"), note)
}

/**
 * Gives a cancelled bot factor's price (its "purchase" ledger lines) back to the buyer's wallet,
 * once; the purchase cancel calls it when asked to refund to the wallet.
 */
fun ReplacementServer.refundBotFactor(purchaseId: Long, byUserId: Long?) {
    val lines = rows("botLedger").filter { it.optString("refType") == "purchase" && it.optLong("refId") == purchaseId }
    val wallet = lines.firstOrNull()?.let { byId("botWallets", it.optLong("walletId")) } ?: return
    if (lines.any { it.optString("reason") == "refund" }) return
    val paid = -lines.sumOf { it.optLong("amountRial") }
    if (paid > 0) ledgerLine(wallet, paid, "refund", "purchase", purchaseId, byUserId, "ابطال فاکتور")
}

/** A request as data/model/TopUpRequest reads it: its buyer, transaction and factor filled in. */
private fun ReplacementServer.topUpJson(r: JSONObject): JSONObject {
    val wallet = byId("botWallets", r.optLong("walletId"))
    val o = JSONObject(r, TOPUP_FIELDS).put("uniqueAmountRial", uniqueAmount(r))
        .put("buyerName", wallet?.opt("displayName")).put("buyerMobile", wallet?.opt("mobile"))
        .put("rubikaUserId", wallet?.opt("rubikaUserId"))
        .put("intentRaffleName", byId("raffles", r.optLong("intentRaffleId"))?.opt("name"))
        .put("resolvedByName", byId("users", r.optLong("resolvedByUserId"))?.opt("name"))
    byId("transactions", r.optLong("matchedTransactionId"))?.let {
        o.put("transactionAmountRial", it.opt("amountRial")).put("transactionBody", it.opt("body"))
    }
    val pid = r.optLong("purchaseId").takeIf { it > 0 } ?: return o
    // A cancelled factor may be gone from the purchases or marked cancelled there.
    val p = byId("purchases", pid)?.takeIf { !it.optBoolean("isCancelled") }
    o.put("purchaseStatus", if (p == null) "cancelled" else "active")
    if (p == null) return o
    val raffle = byId("raffles", p.optLong("raffleId"))
    val org = raffle?.let { byId("organizations", it.optLong("organizationId")) }
    val buyer = byId("users", p.optLong("buyerUserId"))
    return o.put("purchaseSoldAt", p.opt("purchasedAt")).put("purchaseSoldAtIso", p.opt("purchasedAt"))
        .put("purchaseRaffleId", p.optLong("raffleId")).put("purchaseRaffleName", raffle?.opt("name"))
        .put("purchaseBuyerName", buyer?.opt("name") ?: p.opt("buyerDisplayName")).put("purchaseBuyerMobile", buyer?.opt("mobile"))
        .put("purchaseQuantity", p.opt("quantity")).put("purchaseCodes", p.optJSONArray("codes") ?: JSONArray())
        .put("purchaseRaffleEndNumber", raffle?.opt("endNumber")).put("purchaseDescription", p.opt("description"))
        .put("receiptHeader", org?.opt("receiptHeader")).put("receiptFooter", org?.opt("receiptFooter"))
        .put("receiptTemplate", org?.opt("receiptTemplate"))
}

private fun ReplacementServer.walletJson(w: JSONObject): JSONObject = JSONObject(w, WALLET_FIELDS)
    .put("activeRequests", rows("topUpRequests").count { it.optLong("walletId") == w.getLong("id") && isOpen(it) })

private fun Req.pageOf(list: List<JSONObject>): List<JSONObject> {
    val page = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
    val size = query["pageSize"]?.toIntOrNull()?.coerceAtLeast(1) ?: 50
    return list.drop((page - 1) * size).take(size)
}

fun ReplacementServer.autoBuyRoutes() {
    // ── Top-up requests ──

    route("GET", "api/org/autobuy/requests") { req ->
        val all = req.botRows("topUpRequests")
        val status = req.query["status"]
        val list = all.filter { status == null || listStatus(it) == status }.sortedByDescending { it.optString("createdAt") }
        val counts = all.groupingBy { listStatus(it) }.eachCount()
        JSONObject().put("items", JSONArray(req.pageOf(list).map { topUpJson(it) })).put("totalCount", list.size)
            .put("awaitingCount", counts["awaiting"] ?: 0).put("creditedCount", counts["credited"] ?: 0)
            .put("expiredCount", counts["expired"] ?: 0).put("cancelledCount", counts["cancelled"] ?: 0)
            .put("rejectedCount", counts["rejected"] ?: 0).put("attentionCount", counts["claimed"] ?: 0)
    }

    route("GET", "api/org/autobuy/requests/{id}/suggestions") { req ->
        JSONArray(req.freeTransactions(uniqueAmount(req.topUp())).map {
            JSONObject(it, arrayOf("id", "senderNumber", "body", "amountRial", "receivedAt", "status", "purchaseId", "isBotPayment", "cardId"))
        })
    }

    route("POST", "api/org/autobuy/requests/{id}/match") { req ->
        val r = req.openTopUp()
        val txId = req.body.optLong("transactionId")
        val tx = req.freeTransactions(uniqueAmount(r)).firstOrNull { it.optLong("id") == txId }
            ?: fail("این تراکنش آزاد نیست یا مبلغش با درخواست یکی نیست")
        tx.put("status", "done").put("isBotPayment", true)
        r.put("matchedTransactionId", txId)
        req.resolve(r, "credited", null)
        null
    }

    route("POST", "api/org/autobuy/requests/{id}/resolve") { req ->
        val r = req.openTopUp()
        val note = if (req.body.isNull("note")) null else req.body.optString("note").trim().ifEmpty { null }
        req.resolve(r, if (req.body.optBoolean("credited")) "credited" else "rejected", note)
        null
    }

    route("POST", "api/org/autobuy/requests/{id}/restore") { req ->
        val r = req.topUp()
        if (r.optString("state") !in setOf("expired", "cancelled", "rejected")) fail("فقط درخواست بسته‌شده به صف بررسی برمی‌گردد")
        r.put("state", "review")
        null
    }

    // ── Buyers' wallets ──

    route("GET", "api/org/autobuy/wallets") { req ->
        val q = req.query["search"]?.trim()?.lowercase().orEmpty()
        val list = req.botRows("botWallets").filter { w ->
            q.isEmpty() || listOf("displayName", "mobile", "rubikaUserId").any { w.optString(it).lowercase().contains(q) }
        }.sortedBy { it.optLong("id") }
        JSONObject().put("items", JSONArray(req.pageOf(list).map { walletJson(it) })).put("totalCount", list.size)
    }

    route("GET", "api/org/autobuy/wallets/{id}/ledger") { req ->
        val id = req.botWallet().getLong("id")
        JSONArray(rows("botLedger").filter { it.optLong("walletId") == id }.sortedByDescending { it.optLong("id") }.map {
            JSONObject(it, arrayOf("id", "amountRial", "reason", "balanceAfterRial", "refType", "refId", "note", "createdAt"))
                .put("byUserName", byId("users", it.optLong("byUserId"))?.opt("name"))
        })
    }

    route("GET", "api/org/autobuy/wallets/{id}/chat") { req ->
        val id = req.botWallet().getLong("id")
        val before = req.query["beforeId"]?.toLongOrNull() ?: Long.MAX_VALUE
        JSONArray(rows("botChats").filter { it.optLong("walletId") == id && it.optLong("id") < before }
            .sortedBy { it.optLong("id") }.takeLast(CHAT_PAGE))
    }

    route("POST", "api/org/autobuy/wallets/{id}/adjust") { req ->
        req.requireOwner()
        val w = req.botWallet()
        val delta = req.body.optLong("deltaRial")
        if (delta == 0L) fail("مبلغ اصلاح نامعتبر است")
        if (w.optLong("balanceRial") + delta < 0) fail("موجودی کیف پول کمتر از این مبلغ است")
        val note = if (req.body.isNull("note")) null else req.body.optString("note")
        ledgerLine(w, delta, "manual", null, null, req.user().getLong("id"), note)
        null
    }

    for ((action, suspended) in listOf("suspend" to true, "unsuspend" to false)) {
        route("POST", "api/org/autobuy/wallets/{id}/$action") { req ->
            req.requireOwner()
            req.botWallet().put("isSuspended", suspended).put("suspendedUntil", JSONObject.NULL)
            Reply(null, if (suspended) "کیف پول تعلیق شد" else "تعلیق کیف پول برداشته شد")
        }
    }

    // ── Attention poll and push preferences ──

    route("GET", "api/org/autobuy/attention") { req ->
        val org = req.organization()
        val orgId = org.getLong("id")
        fun count(table: String, pred: (JSONObject) -> Boolean) =
            if (!org.optBoolean("botEnabled")) 0 else rows(table).count { it.optLong("organizationId") == orgId && pred(it) }
        JSONObject().put("requests", count("topUpRequests") { listStatus(it) == "claimed" })
            .put("refunds", count("botRefunds") { it.optString("state", "pending") == "pending" })
    }

    route("GET", "api/org/push/preferences") { req ->
        val saved = req.organization().optJSONObject("pushPreferences") ?: JSONObject()
        JSONObject().apply { PUSH_PREFS.forEach { put(it, saved.optBoolean(it, true)) } }
    }

    route("PUT", "api/org/push/preferences") { req ->
        val prefs = JSONObject().apply { PUSH_PREFS.forEach { put(it, req.body.optBoolean(it, true)) } }
        req.organization().put("pushPreferences", prefs)
        Reply(null, "تنظیم اعلان‌ها ذخیره شد")
    }
}
