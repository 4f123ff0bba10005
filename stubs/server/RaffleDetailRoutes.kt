// Part of the replacement backend (see ReplacementServer.kt): a raffle's codes, selling them
// through reservations (reserve, edit, confirm, cancel), releasing a sold code, the
// organization's buyers, and linking a sale to a bank transaction. A code's id is
// raffleId * CODE_ID_BASE + number. A reserved number is held by a row of "reservations" until
// it is confirmed, cancelled or its deadline passes.
package ir.sellalor.server

import java.time.Instant
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

private const val CODE_ID_BASE = 10_000_000L

private fun JSONArray?.ints(): List<Int> = if (this == null) emptyList() else List(length()) { optInt(it) }

/** The reservations whose deadline has passed are dropped; their numbers are free again. */
fun ReplacementServer.dropExpiredReservations() {
    val now = System.currentTimeMillis()
    removeWhere("reservations") { it.optLong("expiresAtMs") <= now }
}

/** Number → the purchase that holds it. */
private fun ReplacementServer.soldNumbers(raffleId: Long): Map<Int, JSONObject> =
    rafflePurchases(raffleId).flatMap { p -> p.optJSONArray("codes").ints().map { it to p } }.toMap()

/** Number → the live reservation that holds it. */
private fun ReplacementServer.reservedNumbers(raffleId: Long): Map<Int, JSONObject> {
    dropExpiredReservations()
    return rows("reservations").filter { it.optLong("raffleId") == raffleId }
        .flatMap { r -> r.optJSONArray("codes").ints().map { it to r } }.toMap()
}

private fun ReplacementServer.freeNumbers(raffle: JSONObject): List<Int> {
    val id = raffle.getLong("id")
    val sold = soldNumbers(id)
    val reserved = reservedNumbers(id)
    return (raffle.optInt("startNumber")..raffle.optInt("endNumber")).filter { it !in sold && it !in reserved }
}

private fun digitsOf(raffle: JSONObject): Int = raffle.optInt("endNumber").takeIf { it > 0 }?.toString()?.length ?: 0

/** 0: no digit repeated, 1: at most two equal digits, 2: three or more (over [digits] places, zero-padded). */
private fun repeatClass(number: Int, digits: Int): Int {
    val counts = IntArray(10)
    var rest = number
    repeat(digits) { counts[rest % 10]++; rest /= 10 }
    return when (counts.max()) { 0, 1 -> 0; 2 -> 1; else -> 2 }
}

/** Pairs and triples the raffle's own pattern asks of [quantity] codes, or null when it is off. */
private fun patternMix(raffle: JSONObject, quantity: Int, digits: Int): Pair<Int, Int>? {
    val p = raffle.optJSONObject("codePattern")?.takeIf { it.optBoolean("enabled") && digits >= 2 } ?: return null
    fun share(every: Int, min: Int, max: Int): Int {
        if (every <= 0 || (min > 0 && quantity < min)) return 0
        val n = quantity / every + if (Random.nextInt(every) < quantity % every) 1 else 0
        return if (max > 0) n.coerceAtMost(max) else n
    }
    val pairs = share(p.optInt("pairEvery"), p.optInt("pairMin"), p.optInt("pairMax"))
    val triples = if (digits < 3) 0 else share(p.optInt("tripleEvery"), p.optInt("tripleMin"), p.optInt("tripleMax"))
    return pairs to triples.coerceAtMost(quantity - pairs)
}

/**
 * [quantity] numbers out of [free]: with a mix, triples and pairs first as far as the free codes
 * have them, the rest filled from any free code; balanced without a mix takes one code from each
 * of [quantity] equal slices of the range, else they are random.
 */
private fun pickNumbers(free: List<Int>, quantity: Int, balanced: Boolean, mix: Pair<Int, Int>?, digits: Int): List<Int> {
    if (mix == null) {
        if (!balanced) return free.shuffled().take(quantity)
        return List(quantity) { i ->
            val lo = i * free.size / quantity
            free[lo + Random.nextInt((i + 1) * free.size / quantity - lo)]
        }
    }
    val byClass = free.shuffled().groupBy { repeatClass(it, digits) }
    val chosen = byClass[2].orEmpty().take(mix.second) + byClass[1].orEmpty().take(mix.first) +
        byClass[0].orEmpty().take(quantity - mix.first - mix.second)
    return chosen + (free - chosen.toSet()).shuffled().take(quantity - chosen.size)
}

private fun ReplacementServer.codeJson(raffle: JSONObject, number: Int, sold: JSONObject?, reservation: JSONObject?): JSONObject {
    val o = JSONObject().put("id", raffle.getLong("id") * CODE_ID_BASE + number).put("number", number)
        .put("isSold", sold != null).put("status", if (sold != null) "sold" else if (reservation != null) "reserved" else "free")
    if (sold != null) {
        val buyer = byId("users", sold.optLong("buyerUserId"))
        o.put("buyerName", buyer?.opt("name")).put("buyerMobile", buyer?.opt("mobile"))
            .put("buyerDisplayName", sold.opt("buyerDisplayName")).put("description", sold.opt("description"))
            .put("sellerUserId", sold.opt("sellerUserId")).put("sellerName", byId("users", sold.optLong("sellerUserId"))?.opt("name"))
            .put("soldAt", sold.opt("purchasedAt")).put("purchaseId", sold.getLong("id"))
    } else if (reservation != null) {
        // A reserved code carries its reservation's id, which cancelling it takes.
        o.put("buyerName", reservation.opt("buyerName")).put("sellerUserId", reservation.opt("sellerUserId"))
            .put("sellerName", byId("users", reservation.optLong("sellerUserId"))?.opt("name"))
            .put("purchaseId", reservation.getLong("id"))
    }
    return o
}

private fun ReplacementServer.reservationJson(r: JSONObject): JSONObject {
    val codes = r.optJSONArray("codes").ints()
    val out = JSONObject().put("reservationId", r.getLong("id")).put("reservedCodes", JSONArray(codes))
        .put("expiresAt", Instant.ofEpochMilli(r.optLong("expiresAtMs")).toString())
    val mix = r.optJSONObject("mix") ?: return out
    val digits = byId("raffles", r.optLong("raffleId"))?.let(::digitsOf) ?: 0
    val actual = IntArray(3).also { a -> codes.forEach { a[repeatClass(it, digits)]++ } }
    val requested = intArrayOf(codes.size - mix.optInt("pairCount") - mix.optInt("tripleCount"), mix.optInt("pairCount"), mix.optInt("tripleCount"))
    val exact = actual.contentEquals(requested)
    return out.put("composition", JSONObject().put("requestedUnique", requested[0]).put("requestedPair", requested[1])
        .put("requestedTriple", requested[2]).put("actualUnique", actual[0]).put("actualPair", actual[1])
        .put("actualTriple", actual[2]).put("isExact", exact)
        .put("warning", if (exact) JSONObject.NULL else "کد آزاد کافی از هر نوع نبود؛ نزدیک‌ترین ترکیب انتخاب شد"))
}

private fun ReplacementServer.reservationDeadline(): Long =
    System.currentTimeMillis() + db.getJSONObject("settings").optLong("reservationSeconds", 300) * 1000

/** Selling and changing codes stop while the raffle is not active or its draw is locked. */
private fun requireOpenForSale(raffle: JSONObject) {
    if (raffle.optString("status", "Active") != "Active") fail("این دوره فعال نیست")
    if (raffle.optBoolean("isDrawLocked")) fail("دوره بسته است؛ فروش و تغییر کدها ممکن نیست")
}

/** A live reservation on a raffle of the caller's organization, else 404. */
private fun Req.reservation(): JSONObject {
    server.dropExpiredReservations()
    val r = server.byId("reservations", param("id")) ?: fail("رزرو پیدا نشد یا مهلتش تمام شده است", 404)
    server.byId("raffles", r.optLong("raffleId"))?.takeIf { it.optLong("organizationId") == organization().getLong("id") }
        ?: fail("رزرو پیدا نشد یا مهلتش تمام شده است", 404)
    return r
}

/**
 * A seller's correction (releasing a sold code, cancelling an invoice, reopening a sold
 * transaction) uses one of the organization's correction tickets; with none left it is answered
 * with code 413 until it is confirmed, and then costs coins from the organization's wallet.
 */
fun Req.useCorrection(confirmCoinCharge: Boolean) {
    val org = organization()
    val tickets = org.optInt("correctionTicketBalance")
    if (tickets > 0) {
        org.put("correctionTicketBalance", tickets - 1)
        return
    }
    val cost = server.db.getJSONObject("settings").optLong("correctionCoinCost", 10)
    if (!confirmCoinCharge) fail("برگ اصلاح تمام شده است؛ با تأیید، $cost سکه از کیف پول کسر می‌شود", 400, 413)
    val coins = org.optLong("coinBalance")
    if (coins < cost) fail("سکه‌ی کیف پول کافی نیست", 402)
    org.put("coinBalance", coins - cost)
}

fun ReplacementServer.raffleDetailRoutes() {
    route("GET", "api/raffles/{id}/codes") { req ->
        val raffle = req.raffle()
        val id = raffle.getLong("id")
        val sold = soldNumbers(id)
        val reserved = reservedNumbers(id)
        val status = req.query["status"]
        val number = req.query["number"]?.toIntOrNull()
        val all = (raffle.optInt("startNumber")..raffle.optInt("endNumber")).filter { n ->
            (number == null || n == number) && when (status) {
                "free" -> n !in sold && n !in reserved
                "reserved" -> n !in sold && n in reserved
                "sold" -> n in sold
                else -> true
            }
        }
        val size = req.query["pageSize"]?.toIntOrNull()?.coerceIn(1, 1000) ?: 100
        val page = req.query["pageIndex"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        JSONObject().put("totalCount", all.size).put("items", JSONArray(
            all.drop((page - 1) * size).take(size).map { codeJson(raffle, it, sold[it], reserved[it]) }
        ))
    }

    route("GET", "api/raffles/{id}/codes/free-numbers") { req -> JSONArray(freeNumbers(req.raffle())) }

    route("GET", "api/raffles/buyers") { req ->
        val orgId = req.organization().getLong("id")
        val raffleIds = rows("raffles").filter { it.optLong("organizationId") == orgId }.map { it.getLong("id") }.toSet()
        val term = req.query["search"].orEmpty().trim()
        JSONArray(rows("purchases").filter { it.optLong("raffleId") in raffleIds }.groupBy { it.optLong("buyerUserId") }
            .mapNotNull { (userId, purchases) ->
                val user = byId("users", userId) ?: return@mapNotNull null
                val last = purchases.maxBy { it.optString("purchasedAt") }
                val names = listOf(user.optString("name"), last.optString("buyerDisplayName"))
                val hit = term.isEmpty() || names.any { it.contains(term) } ||
                    (term.all(Char::isDigit) && user.optString("mobile").contains(term))
                if (!hit) null else JSONObject().put("userId", userId).put("name", user.opt("name"))
                    .put("mobile", user.opt("mobile")).put("lastDisplayName", last.opt("buyerDisplayName"))
                    .put("purchaseCount", purchases.size)
            }.let { it + contactBuyers(orgId, term, it) }.take(20))
    }

    route("POST", "api/raffles/{id}/reserve") { req ->
        val raffle = req.raffle()
        requireOpenForSale(raffle)
        val b = req.body
        val mobile = b.optString("buyerMobile").trim()
        if (!Regex("\\d{4,11}").matches(mobile) || (mobile.length == 11 && !mobile.startsWith("09"))) fail("شماره موبایل نامعتبر است")
        val name = b.optString("buyerName").trim().ifEmpty { fail("نام خریدار الزامی است") }
        val free = freeNumbers(raffle)
        val digits = digitsOf(raffle)
        val chosen = b.optJSONArray("codeNumbers")?.ints()
        val quantity = chosen?.size ?: b.optInt("quantity")
        if (quantity < 1) fail("تعداد نامعتبر است")
        var mix: Pair<Int, Int>? = null
        val numbers = if (chosen != null) {
            chosen.firstOrNull { it !in free }?.let { fail("کد $it آزاد نیست") }
            chosen
        } else {
            if (quantity > free.size) fail("تنها ${free.size} کد آزاد باقی مانده است")
            mix = b.optJSONObject("composition")?.let { it.optInt("pairCount") to it.optInt("tripleCount") }
                ?: patternMix(raffle, quantity, digits)
            if (mix != null && (mix.first < 0 || mix.second < 0 || mix.first + mix.second > quantity)) fail("ترکیب درخواستی نامعتبر است")
            pickNumbers(free, quantity, b.optBoolean("balanced"), mix, digits)
        }
        val row = JSONObject().put("raffleId", raffle.getLong("id")).put("sellerUserId", req.user().getLong("id"))
            .put("buyerMobile", mobile).put("buyerName", name).put("buyerDisplayName", b.opt("buyerDisplayName"))
            .put("description", b.opt("description")).put("codes", JSONArray(numbers.sorted()))
            .put("expiresAtMs", reservationDeadline())
        mix?.let { row.put("mix", JSONObject().put("pairCount", it.first).put("tripleCount", it.second)) }
        reservationJson(insert("reservations", row))
    }

    route("POST", "api/reservations/{id}/regenerate") { req ->
        val r = req.reservation()
        val raffle = byId("raffles", r.optLong("raffleId"))!!
        requireOpenForSale(raffle)
        val own = r.optJSONArray("codes").ints()
        // New numbers where the free codes allow, else some of the old ones come back.
        val others = freeNumbers(raffle)
        val pool = if (others.size >= own.size) others else others + own
        val mix = r.optJSONObject("mix")?.let { it.optInt("pairCount") to it.optInt("tripleCount") }
        val numbers = pickNumbers(pool, own.size, req.query["balanced"] == "true", mix, digitsOf(raffle))
        reservationJson(r.put("codes", JSONArray(numbers.sorted())).put("expiresAtMs", reservationDeadline()))
    }

    route("DELETE", "api/reservations/{id}/codes/{number}") { req ->
        val r = req.reservation()
        val number = req.params["number"]?.toIntOrNull() ?: fail("شماره‌ی کد نامعتبر است")
        val codes = r.optJSONArray("codes").ints()
        if (number !in codes) fail("این کد در این رزرو نیست")
        reservationJson(r.put("codes", JSONArray(codes - number)))
    }

    route("POST", "api/reservations/{id}/codes") { req ->
        val r = req.reservation()
        val raffle = byId("raffles", r.optLong("raffleId"))!!
        requireOpenForSale(raffle)
        val free = freeNumbers(raffle)
        val number = req.query["number"]?.let { q -> q.toIntOrNull()?.takeIf { it in free } ?: fail("کد $q آزاد نیست") }
            ?: free.randomOrNull() ?: fail("کد آزادی باقی نمانده است")
        reservationJson(r.put("codes", JSONArray((r.optJSONArray("codes").ints() + number).sorted())))
    }

    route("DELETE", "api/reservations/{id}") { req ->
        val r = req.reservation()
        removeWhere("reservations") { it === r }
        Reply(null, "رزرو لغو شد")
    }

    route("POST", "api/reservations/{id}/confirm") { req ->
        val r = req.reservation()
        val raffle = byId("raffles", r.optLong("raffleId"))!!
        requireOpenForSale(raffle)
        val codes = r.optJSONArray("codes").ints()
        if (codes.isEmpty()) fail("کدی در این رزرو نمانده است")
        val mobile = r.optString("buyerMobile")
        val name = r.optString("buyerName")
        val buyer = find("users") { it.optString("mobile") == mobile }
            ?: insert("users", JSONObject().put("name", name).put("mobile", mobile).put("roleId", 2)
                .put("isVerified", false).put("permissions", JSONArray()))
        if (buyer.optString("name").isEmpty()) buyer.put("name", name)
        val purchase = insert("purchases", JSONObject().put("raffleId", raffle.getLong("id")).put("buyerUserId", buyer.getLong("id"))
            .put("buyerDisplayName", r.opt("buyerDisplayName") ?: name).put("sellerUserId", req.user().getLong("id"))
            .put("quantity", codes.size).put("codes", JSONArray(codes)).put("description", r.opt("description"))
            .put("purchasedAt", nowIso()))
        removeWhere("reservations") { it === r }
        val org = req.organization()
        JSONObject().put("purchaseId", purchase.getLong("id")).put("assignedCodes", JSONArray(codes))
            .put("raffleName", raffle.optString("name")).put("buyerName", name).put("buyerMobile", mobile)
            .put("description", r.opt("description")).put("soldAt", purchase.getString("purchasedAt"))
            .put("receiptHeader", org.opt("receiptHeader")).put("receiptFooter", org.opt("receiptFooter"))
            .put("receiptTemplate", org.opt("receiptTemplate"))
    }

    route("POST", "api/codes/{id}/release") { req ->
        val codeId = req.param("id")
        val raffle = byId("raffles", codeId / CODE_ID_BASE)
            ?.takeIf { it.optLong("organizationId") == req.organization().getLong("id") } ?: fail("کد پیدا نشد", 404)
        requireOpenForSale(raffle)
        val number = (codeId % CODE_ID_BASE).toInt()
        val purchase = soldNumbers(raffle.getLong("id"))[number] ?: fail("این کد فروخته نشده است")
        val owner = req.membership().optString("role") == "Owner"
        if (!owner && purchase.optLong("sellerUserId") != req.user().getLong("id")) {
            fail("فقط فروشنده‌ی این کد یا مالک کسب‌وکار می‌تواند آن را آزاد کند", 403)
        }
        if (!owner) req.useCorrection(req.query["confirmCoinCharge"] == "true")
        val rest = purchase.optJSONArray("codes").ints() - number
        if (rest.isEmpty()) removeWhere("purchases") { it === purchase }
        else purchase.put("codes", JSONArray(rest)).put("quantity", rest.size)
        Reply(null, "کد آزاد شد")
    }

    route("POST", "api/org/transactions/{id}/link") { req ->
        val orgId = req.organization().getLong("id")
        val tx = byId("transactions", req.param("id"))?.takeIf { it.optLong("organizationId") == orgId } ?: fail("تراکنش پیدا نشد", 404)
        val purchase = byId("purchases", req.body.optLong("purchaseId"))
            ?.takeIf { p -> byId("raffles", p.optLong("raffleId"))?.optLong("organizationId") == orgId } ?: fail("خرید پیدا نشد", 404)
        tx.put("purchaseId", purchase.getLong("id")).put("status", "done")
        null
    }
}
