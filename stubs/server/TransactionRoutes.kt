// Part of the replacement backend (see ReplacementServer.kt): an organization's bank transactions
// (bank SMS uploaded or imported by the app, or typed in), their statuses (pending → open → done)
// and archive, the SMS settings with the sender numbers, and the organization's bank cards with
// the sender numbers learned for them. Reopening a sold transaction frees its purchase's codes and
// takes a correction ticket, or coins once confirmed (code 413 asks for that).
package ir.sellalor.server

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

private val TX_FIELDS = arrayOf(
    "id", "senderNumber", "body", "amountRial", "receivedAt", "status", "purchaseId", "processedByName",
    "isBotPayment", "cardId",
)

/** Coins a reopen takes when no correction ticket is left. */
private const val REOPEN_COINS = 10L

private fun isoOf(epochMillis: Long): String = LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault())
    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))

private fun JSONObject.longOrNull(key: String): Long? = if (isNull(key)) null else optLong(key)

private fun cardTitle(c: JSONObject): String = c.optString("label").takeIf { !c.isNull("label") && it.isNotEmpty() }
    ?: c.optString("cardNumber").let { if (it.length > 4) "…${it.takeLast(4)}" else it }

private fun ReplacementServer.txJson(t: JSONObject): JSONObject {
    val purchase = t.longOrNull("purchaseId")?.let { byId("purchases", it) }
    val card = t.longOrNull("cardId")?.let { byId("cards", it) }
    return JSONObject(t, TX_FIELDS).put("purchaseSellerUserId", purchase?.opt("sellerUserId"))
        .put("cardTitle", card?.let { cardTitle(it) })
}

private fun Req.orgId(): Long = organization().getLong("id")

private fun Req.orgRows(table: String): List<JSONObject> = orgId().let { id -> server.rows(table).filter { it.optLong("organizationId") == id } }

private fun Req.orgRow(table: String, id: Long, what: String): JSONObject =
    orgRows(table).firstOrNull { it.optLong("id") == id } ?: fail("$what پیدا نشد", 404)

private fun Req.tx(): JSONObject = orgRow("transactions", param("id"), "تراکنش")

/** The transactions the list's query asks for (all statuses): kind, card and archive. */
private fun Req.filtered(): List<JSONObject> {
    val kind = query["kind"]
    val cardId = query["cardId"]?.toLongOrNull()
    val archived = query["archived"] == "true"
    return orgRows("transactions").filter { t ->
        t.optBoolean("archived") == archived &&
            (kind == null || t.optBoolean("isBotPayment") == (kind == "bot")) &&
            (cardId == null || t.longOrNull("cardId") == cardId)
    }
}

private fun counts(list: List<JSONObject>, into: JSONObject): JSONObject = into.apply {
    listOf("pending", "open", "done").forEach { s -> put("${s}Count", list.count { it.optString("status") == s }) }
}

/** A sender matches a card's alias as the app matches numbers: leading + and zeros aside, one ends the other. */
private fun sameNumber(a: String, b: String): Boolean {
    val x = a.trimStart('+', '0')
    val y = b.trimStart('+', '0')
    return x.isNotEmpty() && y.isNotEmpty() && (x.endsWith(y) || y.endsWith(x))
}

/** Stores a transaction unless one of the organization has the same body and time; null when it was a duplicate. */
private fun Req.addTx(sender: String, body: String, amountRial: Long?, receivedAt: String, cardId: Long?): JSONObject? {
    if (orgRows("transactions").any { it.optString("body") == body && it.optString("receivedAt") == receivedAt }) return null
    val card = cardId ?: orgRows("cards").firstOrNull { c ->
        val aliases = c.optJSONArray("aliases") ?: JSONArray()
        sender.isNotEmpty() && (0 until aliases.length()).any { sameNumber(aliases.optString(it), sender) }
    }?.getLong("id")
    val status = if (organization().optBoolean("txAutoApprove")) "open" else "pending"
    return server.insert("transactions", JSONObject().put("organizationId", orgId()).put("senderNumber", sender)
        .put("body", body).put("amountRial", amountRial ?: JSONObject.NULL).put("receivedAt", receivedAt)
        .put("status", status).put("purchaseId", JSONObject.NULL).put("isBotPayment", false)
        .put("cardId", card ?: JSONObject.NULL).put("archived", false))
}

private fun Req.settingsJson(): JSONObject = JSONObject().put("autoApprove", organization().optBoolean("txAutoApprove"))
    .put("numbers", JSONArray(orgRows("txNumbers").map { JSONObject(it, arrayOf("id", "number", "label")) }))

private fun cardJson(c: JSONObject): JSONObject = JSONObject(c, arrayOf("id", "cardNumber", "holder", "label", "isActive"))
    .put("aliases", c.optJSONArray("aliases") ?: JSONArray())

fun ReplacementServer.transactionRoutes() {
    route("GET", "api/org/transactions/days") { req ->
        val all = req.filtered()
        val status = req.query["status"] ?: "all"
        val days = all.filter { status == "all" || it.optString("status") == status }
            .groupBy { it.optString("receivedAt").take(10) }.toSortedMap(reverseOrder())
            .map { (date, list) ->
                JSONObject().put("date", date).put("count", list.size)
                    .put("totalAmountRial", list.sumOf { it.longOrNull("amountRial") ?: 0L })
            }
        counts(all, JSONObject().put("days", JSONArray(days)))
    }

    route("GET", "api/org/transactions") { req ->
        val all = req.filtered()
        val status = req.query["status"] ?: "all"
        val day = req.query["day"].orEmpty()
        val items = all.filter { (status == "all" || it.optString("status") == status) && it.optString("receivedAt").startsWith(day) }
            .sortedBy { it.optString("receivedAt") }
        // Paging is not applied: every matching transaction comes back in this one answer, with
        // pageIndex always 1 and hasMore always false.
        counts(all, JSONObject().put("items", JSONArray(items.map { txJson(it) })).put("totalCount", items.size)
            .put("pageIndex", 1).put("hasMore", false))
    }

    // A bank SMS from the app (listening, backfill or its offline outbox).
    route("POST", "api/org/transactions") { req ->
        val b = req.body
        val t = req.addTx(b.optString("senderNumber"), b.optString("body"), b.longOrNull("amountRial"),
            isoOf(b.optLong("receivedAt", System.currentTimeMillis())), b.longOrNull("cardId"))
        JSONObject().put("id", t?.opt("id")).put("duplicate", t == null)
            .put("needsAttention", t?.optString("status") == "pending")
    }

    route("POST", "api/org/transactions/import") { req ->
        val items = req.body.optJSONArray("items") ?: JSONArray()
        val cardId = req.body.longOrNull("cardId")
        var added = 0; var duplicates = 0; var invalid = 0
        for (i in 0 until items.length()) {
            val it = items.getJSONObject(i)
            val amount = it.longOrNull("amountRial")
            when {
                it.optString("body").isBlank() || amount == null || amount <= 0 -> invalid++
                req.addTx("", it.getString("body"), amount, isoOf(it.longOrNull("receivedAt") ?: System.currentTimeMillis()), cardId) == null -> duplicates++
                else -> added++
            }
        }
        JSONObject().put("added", added).put("duplicates", duplicates).put("invalid", invalid)
    }

    route("POST", "api/org/transactions/manual") { req ->
        val b = req.body
        val t = req.addTx(b.optString("senderNumber").takeIf { !b.isNull("senderNumber") }.orEmpty(),
            b.optString("note").takeIf { !b.isNull("note") } ?: "ثبت دستی", b.longOrNull("amountRial"), nowIso(),
            b.longOrNull("cardId")) ?: fail("این تراکنش پیش‌تر ثبت شده است")
        txJson(t.put("processedByName", req.user().optString("name")))
    }

    route("POST", "api/org/transactions/{id}/approve") { req ->
        val t = req.tx()
        if (t.optString("status") != "pending" || t.optBoolean("archived")) fail("این تراکنش در انتظار تأیید نیست")
        t.put("status", "open").put("processedByName", req.user().optString("name"))
        Reply(txJson(t), "تراکنش تأیید شد")
    }

    route("POST", "api/org/transactions/approve-all") { req ->
        val pending = req.orgRows("transactions").filter { it.optString("status") == "pending" && !it.optBoolean("archived") }
        pending.forEach { it.put("status", "open").put("processedByName", req.user().optString("name")) }
        Reply(null, "${pending.size} تراکنش تأیید شد")
    }

    // Rejecting archives the transaction; restoring brings it back with the status it had.
    route("POST", "api/org/transactions/{id}/reject") { req ->
        req.tx().put("archived", true).put("processedByName", req.user().optString("name"))
        Reply(null, "تراکنش رد شد")
    }

    route("POST", "api/org/transactions/{id}/restore") { req ->
        val t = req.tx()
        if (!t.optBoolean("archived")) fail("این تراکنش در آرشیو نیست")
        t.put("archived", false)
        Reply(txJson(t), "تراکنش بازیابی شد")
    }

    route("POST", "api/org/transactions/{id}/status") { req ->
        val t = req.tx()
        val status = req.body.optString("status")
        if (status !in listOf("pending", "open", "done")) fail("وضعیت نامعتبر است")
        val purchaseId = t.longOrNull("purchaseId")
        if (status == "open" && req.body.optBoolean("releasePurchase") && purchaseId != null) {
            val org = req.organization()
            val tickets = org.optInt("correctionTicketBalance")
            when {
                tickets > 0 -> org.put("correctionTicketBalance", tickets - 1)
                !req.body.optBoolean("confirmCoinCharge") ->
                    fail("برگ اصلاح تمام شده است؛ برای برگرداندن این تراکنش $REOPEN_COINS سکه کسر می‌شود", 413)
                org.optLong("coinBalance") < REOPEN_COINS -> fail("سکه‌ی کسب‌وکار کافی نیست")
                else -> org.put("coinBalance", org.optLong("coinBalance") - REOPEN_COINS)
            }
            // The purchase goes, so its codes are free again.
            removeWhere("purchases") { it.optLong("id") == purchaseId }
            t.put("purchaseId", JSONObject.NULL)
        }
        t.put("status", status).put("processedByName", req.user().optString("name"))
        Reply(txJson(t), "وضعیت تراکنش تغییر کرد")
    }

    route("PUT", "api/org/transactions/{id}/amount") { req ->
        val amount = req.body.longOrNull("amountRial")
        if (amount != null && amount <= 0) fail("مبلغ نامعتبر است")
        txJson(req.tx().put("amountRial", amount ?: JSONObject.NULL))
    }

    route("PUT", "api/org/transactions/{id}/card") { req ->
        val cardId = req.body.longOrNull("cardId")
        cardId?.let { req.orgRow("cards", it, "کارت") }
        txJson(req.tx().put("cardId", cardId ?: JSONObject.NULL))
    }

    route("DELETE", "api/org/transactions/{id}") { req ->
        val t = req.tx()
        removeWhere("transactions") { it === t }
        Reply(null, "تراکنش حذف شد")
    }

    // Moves every transaction of a status to the archive.
    route("POST", "api/org/transactions/clear") { req ->
        val status = req.body.optString("status")
        val list = req.orgRows("transactions").filter { it.optString("status") == status && !it.optBoolean("archived") }
        list.forEach { it.put("archived", true) }
        Reply(null, "${list.size} تراکنش به آرشیو رفت")
    }

    route("GET", "api/org/transactions/{id}/receipt") { req ->
        val p = req.tx().longOrNull("purchaseId")?.let { byId("purchases", it) } ?: fail("فاکتوری برای این تراکنش نیست", 404)
        val buyer = byId("users", p.optLong("buyerUserId"))
        val raffle = byId("raffles", p.optLong("raffleId"))
        val org = req.organization()
        JSONObject().put("purchaseId", p.getLong("id")).put("assignedCodes", p.optJSONArray("codes") ?: JSONArray())
            .put("raffleName", raffle?.opt("name")).put("buyerName", p.opt("buyerDisplayName") ?: buyer?.opt("name"))
            .put("buyerMobile", buyer?.opt("mobile")).put("description", p.opt("description"))
            .put("soldAt", p.opt("purchasedAt")).put("receiptHeader", org.opt("receiptHeader"))
            .put("receiptFooter", org.opt("receiptFooter")).put("receiptTemplate", org.opt("receiptTemplate"))
    }

    route("GET", "api/org/transactions/settings") { req -> req.settingsJson() }

    route("PUT", "api/org/transactions/settings") { req ->
        if (req.body.has("autoApprove")) req.organization().put("txAutoApprove", req.body.optBoolean("autoApprove"))
        req.settingsJson()
    }

    route("POST", "api/org/transactions/numbers") { req ->
        val number = req.body.optString("number").trim()
        if (number.isEmpty()) fail("شماره را وارد کنید")
        if (req.orgRows("txNumbers").any { it.optString("number") == number }) fail("این شماره پیش‌تر ثبت شده است")
        insert("txNumbers", JSONObject().put("organizationId", req.orgId()).put("number", number)
            .put("label", req.body.opt("label") ?: JSONObject.NULL))
        req.settingsJson()
    }

    route("DELETE", "api/org/transactions/numbers/{id}") { req ->
        val n = req.orgRow("txNumbers", req.param("id"), "شماره")
        removeWhere("txNumbers") { it === n }
        Reply(null, "شماره حذف شد")
    }

    route("GET", "api/org/cards") { req -> JSONArray(req.orgRows("cards").map { cardJson(it) }) }

    route("POST", "api/org/cards") { req ->
        val number = req.body.optString("cardNumber").filter { it.isDigit() }
        if (number.length != 16) fail("شماره‌ی کارت باید ۱۶ رقم باشد")
        cardJson(insert("cards", JSONObject().put("organizationId", req.orgId()).put("cardNumber", number)
            .put("holder", req.body.opt("holder") ?: JSONObject.NULL).put("label", req.body.opt("label") ?: JSONObject.NULL)
            .put("isActive", true).put("aliases", JSONArray())))
    }

    route("PUT", "api/org/cards/{id}") { req ->
        val c = req.orgRow("cards", req.param("id"), "کارت")
        listOf("cardNumber", "holder", "label", "isActive").filter { req.body.has(it) }.forEach { c.put(it, req.body.get(it)) }
        cardJson(c)
    }

    route("DELETE", "api/org/cards/{id}") { req ->
        val c = req.orgRow("cards", req.param("id"), "کارت")
        removeWhere("cards") { it === c }
        req.orgRows("transactions").filter { it.longOrNull("cardId") == c.getLong("id") }.forEach { it.put("cardId", JSONObject.NULL) }
        Reply(null, "کارت حذف شد")
    }

    // A sender number learned for a card: later SMS from it land on that card.
    route("POST", "api/org/cards/{id}/alias") { req ->
        val c = req.orgRow("cards", req.param("id"), "کارت")
        val number = req.body.optString("number").trim()
        if (number.isEmpty()) fail("شماره را وارد کنید")
        req.orgRows("cards").forEach { o ->
            val a = o.optJSONArray("aliases") ?: JSONArray()
            o.put("aliases", JSONArray((0 until a.length()).map { a.getString(it) }.filter { it != number }))
        }
        c.getJSONArray("aliases").put(number)
        cardJson(c)
    }

    route("DELETE", "api/org/cards/{id}/alias/{number}") { req ->
        val c = req.orgRow("cards", req.param("id"), "کارت")
        val number = req.params["number"].orEmpty()
        val a = c.optJSONArray("aliases") ?: JSONArray()
        c.put("aliases", JSONArray((0 until a.length()).map { a.getString(it) }.filter { it != number }))
        cardJson(c)
    }
}
