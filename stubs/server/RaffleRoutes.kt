// Part of the replacement backend (see ReplacementServer.kt): an organization's raffles (list,
// create, edit, archive, delete, restore), the draw lock with its snapshot, the default code
// patterns and the member list the raffle form picks operators from. A raffle's codes are its
// numbers startNumber..endNumber; a number is sold when one of the raffle's purchases holds it.
package ir.sellalor.server

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

private val RAFFLE_FIELDS = arrayOf(
    "id", "name", "startNumber", "endNumber", "status", "creationDate", "codePrice", "codePattern",
    "autoBuyEnabled", "autoBuyMaxPerPurchase", "isDrawLocked", "drawLockGeneration", "drawLockByUserId",
    "operatorCanManageDrawLock",
)

private val VIEW_MODES = mapOf("active" to "Active", "archived" to "Archived", "deleted" to "Deleted")

private val PATTERN_FIELDS = listOf("pairEvery", "pairMin", "pairMax", "tripleEvery", "tripleMin", "tripleMax")

internal fun nowIso(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))

private fun JSONArray?.longs(): List<Long> = if (this == null) emptyList() else List(length()) { optLong(it) }

fun ReplacementServer.rafflePurchases(raffleId: Long): List<JSONObject> = rows("purchases").filter { it.optLong("raffleId") == raffleId }

/** The raffle as data/model/Raffle reads it, with its counts worked out from its purchases. */
fun ReplacementServer.raffleJson(r: JSONObject): JSONObject {
    val capacity = (r.optInt("endNumber") - r.optInt("startNumber") + 1).coerceAtLeast(0)
    val purchases = rafflePurchases(r.getLong("id"))
    val sold = purchases.sumOf { it.optJSONArray("codes")?.length() ?: 0 }
    val operators = JSONArray(r.optJSONArray("operatorUserIds").longs().map { id ->
        JSONObject().put("userId", id).put("name", byId("users", id)?.opt("name"))
    })
    return JSONObject(r, RAFFLE_FIELDS).put("capacity", capacity).put("soldCount", sold)
        .put("remainingCount", capacity - sold).put("operators", operators)
        .put("buyersCount", purchases.map { it.optLong("buyerUserId") }.distinct().size)
}

/** A raffle of the caller's organization, else 404. */
fun Req.raffle(): JSONObject = server.byId("raffles", param("id"))
    ?.takeIf { it.optLong("organizationId") == organization().getLong("id") } ?: fail("دوره پیدا نشد", 404)

private fun Req.requireOwner() {
    if (membership().optString("role") != "Owner") fail("این کار فقط از مالک کسب‌وکار برمی‌آید", 403)
}

private fun Req.requireDrawLockManager(raffle: JSONObject) {
    val userId = user().getLong("id")
    val operator = raffle.optBoolean("operatorCanManageDrawLock") &&
        userId in raffle.optJSONArray("operatorUserIds").longs()
    if (membership().optString("role") != "Owner" && !operator) fail("اجازه‌ی بستن یا باز کردن این دوره را ندارید", 403)
}

/** The organization's default pattern for codes of [digits] digits (all off when none is saved). */
private fun defaultPattern(org: JSONObject, digits: Int): JSONObject =
    org.optJSONObject("codePatterns")?.optJSONObject("$digits")
        ?: JSONObject().put("enabled", false).also { p -> PATTERN_FIELDS.forEach { p.put(it, 0) } }

/** As CodePattern.isValid: nothing negative, and the two ratios ask for no more than one code per code. */
private fun validPattern(p: JSONObject): Boolean {
    if (PATTERN_FIELDS.any { p.optInt(it) < 0 }) return false
    val pair = p.optInt("pairEvery").toLong()
    val triple = p.optInt("tripleEvery").toLong()
    return pair == 0L || triple == 0L || pair + triple <= pair * triple
}

/** Writes the form's fields into [row]; a null optional field leaves the row's value as it is. */
private fun Req.applyRaffleBody(row: JSONObject, org: JSONObject) {
    val b = body
    val name = b.optString("name").trim().ifEmpty { fail("نام دوره را وارد کنید") }
    val capacity = b.optInt("capacity")
    val start = b.optInt("startNumber")
    if (capacity <= 0) fail("تعداد کدها باید بیشتر از صفر باشد")
    if (start < 0) fail("شماره‌ی اولین کد نامعتبر است")
    val end = start + capacity - 1
    val outside = row.optLong("id").takeIf { it > 0 }?.let { id ->
        server.rafflePurchases(id).any { p -> p.getJSONArray("codes").let { c -> (0 until c.length()).any { c.getInt(it) !in start..end } } }
    } ?: false
    if (outside) fail("کدهای فروخته‌شده بیرون از بازه‌ی تازه می‌مانند")
    row.put("name", name).put("startNumber", start).put("endNumber", end).put("codePrice", b.optLong("codePrice").coerceAtLeast(0))
    val pattern = b.optJSONObject("codePattern")
    if (pattern != null && !validPattern(pattern)) fail("الگوی ترکیب کدها نامعتبر است")
    // A new raffle without its own pattern takes the organization's default for its digits.
    if (pattern != null || !row.has("codePattern")) row.put("codePattern", pattern ?: defaultPattern(org, end.toString().length))
    if (!b.isNull("autoBuy")) row.put("autoBuyEnabled", b.optBoolean("autoBuy"))
    if (!b.isNull("autoBuyMaxPerPurchase")) row.put("autoBuyMaxPerPurchase", b.optInt("autoBuyMaxPerPurchase").coerceAtLeast(0))
    if (!b.isNull("operatorUserIds")) {
        val members = server.rows("memberships").filter { it.optLong("organizationId") == org.getLong("id") }.map { it.optLong("userId") }
        row.put("operatorUserIds", JSONArray(b.optJSONArray("operatorUserIds").longs().filter { it in members }.distinct()))
    }
    if (!b.isNull("operatorCanManageDrawLock")) row.put("operatorCanManageDrawLock", b.optBoolean("operatorCanManageDrawLock"))
}

/** The draw snapshot of a raffle as it stands now: its prizes and its buyers with their purchases. */
private fun ReplacementServer.drawSnapshot(raffle: JSONObject, userId: Long): JSONObject {
    val orgRaffles = rows("raffles").filter { it.optLong("organizationId") == raffle.optLong("organizationId") }.map { it.getLong("id") }
    val orgPrizes = rows("prizes").filter { it.optLong("raffleId") in orgRaffles }
    val buyers = rafflePurchases(raffle.getLong("id")).groupBy { it.optLong("buyerUserId") }.map { (buyerId, purchases) ->
        val buyer = byId("users", buyerId)
        JSONObject().put("buyerId", buyerId).put("name", buyer?.opt("name")).put("mobile", buyer?.opt("mobile"))
            .put("orgWinCount", orgPrizes.count { it.optLong("winnerBuyerId") == buyerId })
            .put("purchases", JSONArray(purchases.map {
                JSONObject().put("purchaseId", it.getLong("id")).put("displayName", it.opt("buyerDisplayName")).put("codes", it.opt("codes"))
            }))
    }
    return JSONObject().put("raffleId", raffle.getLong("id")).put("generation", raffle.optInt("drawLockGeneration"))
        .put("lockedAt", nowIso()).put("lockedByUserId", userId).put("startNumber", raffle.optInt("startNumber"))
        .put("endNumber", raffle.optInt("endNumber")).put("raffleName", raffle.optString("name"))
        .put("prizes", JSONArray(rows("prizes").filter { it.optLong("raffleId") == raffle.getLong("id") }))
        .put("buyers", JSONArray(buyers))
}

fun ReplacementServer.raffleRoutes() {
    // Before api/raffles/{id}, which would take "code-patterns" for an id.
    route("GET", "api/raffles/code-patterns") { req ->
        val org = req.organization()
        JSONObject().also { o -> (2..4).forEach { o.put("$it", defaultPattern(org, it)) } }
    }

    route("PUT", "api/raffles/code-patterns/{digits}") { req ->
        req.requireOwner()
        val digits = req.params["digits"]?.toIntOrNull()?.takeIf { it in 2..4 } ?: fail("تعداد رقم نامعتبر است")
        if (!validPattern(req.body)) fail("الگوی ترکیب کدها نامعتبر است")
        val org = req.organization()
        val patterns = org.optJSONObject("codePatterns") ?: JSONObject().also { org.put("codePatterns", it) }
        patterns.put("$digits", JSONObject().put("enabled", req.body.optBoolean("enabled"))
            .also { p -> PATTERN_FIELDS.forEach { p.put(it, req.body.optInt(it)) } })
        Reply(null, "الگو ذخیره شد")
    }

    route("GET", "api/raffles") { req ->
        val orgId = req.organization().getLong("id")
        val status = VIEW_MODES[req.query["viewMode"] ?: "active"] ?: fail("نمای فهرست نامعتبر است")
        JSONArray(rows("raffles").filter { it.optLong("organizationId") == orgId && it.optString("status", "Active") == status }
            .sortedByDescending { it.getLong("id") }.map { raffleJson(it) })
    }

    route("GET", "api/raffles/{id}") { req -> raffleJson(req.raffle()) }

    route("POST", "api/raffles") { req ->
        req.requireOwner()
        val org = req.organization()
        val row = JSONObject().put("organizationId", org.getLong("id")).put("status", "Active").put("creationDate", nowIso())
            .put("isDrawLocked", false).put("drawLockGeneration", 0).put("operatorUserIds", JSONArray())
        req.applyRaffleBody(row, org)
        raffleJson(insert("raffles", row))
    }

    route("PUT", "api/raffles/{id}") { req ->
        req.requireOwner()
        val raffle = req.raffle()
        if (raffle.optBoolean("isDrawLocked")) fail("دوره بسته است؛ برای ویرایش اول آن را باز کنید")
        // Checked on a copy, so a refused edit changes nothing.
        val edited = JSONObject(raffle.toString())
        req.applyRaffleBody(edited, req.organization())
        edited.keys().forEach { raffle.put(it, edited.get(it)) }
        raffleJson(raffle)
    }

    fun statusChange(action: String, from: Set<String>, to: String) = route("POST", "api/raffles/{id}/$action") { req ->
        req.requireOwner()
        val raffle = req.raffle()
        if (raffle.optString("status", "Active") !in from) fail("این کار در وضعیت فعلی دوره ممکن نیست")
        raffle.put("status", to)
        null
    }
    statusChange("archive", setOf("Active"), "Archived")
    statusChange("delete", setOf("Active", "Archived"), "Deleted")
    statusChange("restore", setOf("Archived", "Deleted"), "Active")

    route("DELETE", "api/raffles/{id}/permanent") { req ->
        req.requireOwner()
        val raffle = req.raffle()
        if (raffle.optString("status") != "Deleted") fail("فقط دوره‌ی حذف‌شده برای همیشه پاک می‌شود")
        val id = raffle.getLong("id")
        removeWhere("raffles") { it.optLong("id") == id }
        removeWhere("purchases") { it.optLong("raffleId") == id }
        removeWhere("prizes") { it.optLong("raffleId") == id }
        null
    }

    // Locking freezes the draw: a new generation and a snapshot of the purchases as they stand.
    // Locking a locked raffle answers its snapshot again.
    route("POST", "api/raffles/{id}/prizes/live-lock") { req ->
        val raffle = req.raffle()
        req.requireDrawLockManager(raffle)
        if (!raffle.optBoolean("isDrawLocked")) {
            val userId = req.user().getLong("id")
            raffle.put("isDrawLocked", true).put("drawLockGeneration", raffle.optInt("drawLockGeneration") + 1)
                .put("drawLockByUserId", userId)
            raffle.put("drawSnapshot", drawSnapshot(raffle, userId))
        }
        raffle.getJSONObject("drawSnapshot")
    }

    route("GET", "api/raffles/{id}/prizes/draw-snapshot") { req ->
        req.raffle().takeIf { it.optBoolean("isDrawLocked") }?.optJSONObject("drawSnapshot") ?: fail("دوره بسته نیست", 409)
    }

    route("DELETE", "api/raffles/{id}/prizes/live-lock") { req ->
        val raffle = req.raffle()
        req.requireDrawLockManager(raffle)
        raffle.put("isDrawLocked", false).put("drawLockByUserId", JSONObject.NULL).remove("drawSnapshot")
        null
    }

    route("GET", "api/org/members") { req ->
        val orgId = req.organization().getLong("id")
        JSONArray(rows("memberships").filter { it.optLong("organizationId") == orgId }.map { m ->
            val user = byId("users", m.optLong("userId"))
            JSONObject().put("id", m.getLong("id")).put("userId", m.optLong("userId")).put("name", user?.opt("name"))
                .put("mobile", user?.opt("mobile")).put("role", m.optString("role")).put("isActive", m.optBoolean("isActive", true))
        })
    }
}
