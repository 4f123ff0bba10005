/*
 * Keeps a raffle's range, prizes and buyers frozen at draw lock and derives display models from
 * them. fromJson parses the snapshot. toRaffle, pagedCodes and filterPurchases rebuild Raffle,
 * RaffleCode and Purchase values from the buyers' purchases on every call, and lookup finds the
 * owner of one number. Nothing is mutated, so these calls may come in any order.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

/**
 * Immutable record of a raffle at the moment its draw was locked.
 */
data class DrawSnapshot(
    val raffleId: Long,
    val generation: Int,
    val lockedAt: String?,
    val lockedByUserId: Long?,
    val startNumber: Int,
    val endNumber: Int,
    val raffleName: String? = null,
    val prizes: List<RafflePrize>,
    val buyers: List<SnapshotBuyer>,
) {
    /** Buyer who owns [number] in the snapshot, or null if that code is unsold. */
    fun lookup(number: Int): Pair<SnapshotBuyer, SnapshotPurchase>? {
        // Linear scan over every purchase; if a number appears in more than one purchase, the
        // first one in buyer order wins.
        for (b in buyers) for (p in b.purchases) if (number in p.codes) return b to p
        return null
    }

    /** Builds a closed [Raffle] from the snapshot. */
    fun toRaffle(): Raffle {
        // Sold is the total code count over all purchases; remaining is then clamped so it never
        // goes below zero.
        val sold = buyers.sumOf { b -> b.purchases.sumOf { it.codes.size } }
        // Inclusive range size, e.g. 1..100 gives 100; an inverted range gives 0 instead of a
        // negative capacity.
        val total = (endNumber - startNumber + 1).coerceAtLeast(0)
        // Closure is carried by isDrawLocked; status stays Active.
        return Raffle(
            id = raffleId,
            name = raffleName ?: "دوره‌ی #$raffleId",
            capacity = total,
            startNumber = startNumber,
            endNumber = endNumber,
            status = RaffleStatus.Active,
            soldCount = sold,
            remainingCount = (total - sold).coerceAtLeast(0),
            buyersCount = buyers.size,
            creationDate = null,
            codePrice = 0,
            isDrawLocked = true,
            drawLockGeneration = generation,
            drawLockByUserId = lockedByUserId,
        )
    }

    /** Paged, sorted/filtered code rows for one bucket, derived from the snapshot. */
    fun pagedCodes(page: Int, pageSize: Int, statusWire: String?): PagedCodes {
        // index: number -> (buyer, purchase)
        val map = HashMap<Int, Pair<SnapshotBuyer, SnapshotPurchase>>()
        // The index is rebuilt on each call; a later purchase listing the same number replaces the
        // earlier entry.
        for (b in buyers) for (p in b.purchases) for (n in p.codes) map[n] = b to p
        // Sold numbers come out ascending; reserved always yields no rows, and a null or unknown
        // status lists the whole range.
        val numbers = when (statusWire) {
            "sold" -> map.keys.sorted()
            "free" -> (startNumber..endNumber).filter { it !in map }
            "reserved" -> emptyList()
            else -> (startNumber..endNumber).toList()
        }
        val totalFiltered = numbers.size
        // Pages are 1-based and page 0 or below acts as page 1, so page 3 with pageSize 20 starts
        // at index 40.
        val from = (page - 1).coerceAtLeast(0) * pageSize
        // With 45 matches, that page holds indices 40 to 44; a start past the end yields an empty
        // page while the total is still reported.
        val slice = if (from >= totalFiltered) emptyList() else numbers.subList(from, (from + pageSize).coerceAtMost(totalFiltered))
        val codes = slice.map { n ->
            val hit = map[n]
            if (hit != null) {
                val (b, p) = hit
                RaffleCode(
                    id = n.toLong(), number = n, isSold = true, status = CodeStatus.Sold,
                    buyerName = b.name, buyerMobile = b.mobile,
                    buyerDisplayName = p.displayName, soldAt = lockedAt,
                    description = null, sellerUserId = null, sellerName = null,
                )
            } else {
                RaffleCode(
                    id = n.toLong(), number = n, isSold = false, status = CodeStatus.Free, buyerName = null, buyerMobile = null,
                    buyerDisplayName = null, description = null, sellerUserId = null, sellerName = null, soldAt = null,
                )
            }
        }
        return PagedCodes(codes, totalFiltered)
    }

    /** Purchases synthesized from snapshot buyers, filtered client-side by [searchBy]. */
    fun filterPurchases(search: String?, searchBy: String?): List<Purchase> {
        // Each purchase becomes a Purchase with ascending codes, the lock time as purchasedAt and
        // quantity equal to its code count.
        val all = buyers.flatMap { b ->
            b.purchases.map { p ->
                Purchase(
                    id = p.purchaseId, buyerName = b.name, buyerMobile = b.mobile,
                    buyerDisplayName = p.displayName, quantity = p.codes.size,
                    codes = p.codes.sorted(), purchasedAt = lockedAt, raffleEndNumber = endNumber,
                    description = null, sellerName = null,
                )
            }
        }
        val q = search?.trim().orEmpty()
        // A null or blank search returns every purchase unfiltered.
        if (q.isEmpty()) return all
        return all.filter { p ->
            fun any() = p.codes.any { it.toString().contains(q) } || p.buyerMobile?.contains(q) == true
                || p.buyerName?.contains(q, true) == true || p.buyerDisplayName?.contains(q, true) == true
            when (searchBy) {
                "mobile" -> p.buyerMobile?.contains(q) == true
                "name" -> p.buyerName?.contains(q, true) == true || p.buyerDisplayName?.contains(q, true) == true
                "code" -> q.toIntOrNull()?.let { it in p.codes } == true || p.codes.any { it.toString().contains(q) }
                "id" -> p.id.toString().contains(q)
                else -> any()
            }
        }
    }

    companion object {
        /**
         * Missing numbers read as 0, and array entries that are not JSON objects are skipped;
         * absent arrays give empty lists.
         */
        fun fromJson(o: JSONObject) = DrawSnapshot(
            raffleId = o.optLong("raffleId"),
            generation = o.optInt("generation"),
            lockedAt = o.str("lockedAt"),
            lockedByUserId = o.longOrNull("lockedByUserId"),
            startNumber = o.optInt("startNumber"),
            endNumber = o.optInt("endNumber"),
            raffleName = o.str("raffleName"),
            prizes = o.optJSONArray("prizes")?.let { arr ->
                List(arr.length()) { i -> arr.optJSONObject(i)?.let { RafflePrize.fromJson(it) } }.filterNotNull()
            }.orEmpty(),
            buyers = o.optJSONArray("buyers")?.let { arr ->
                List(arr.length()) { i -> arr.optJSONObject(i)?.let { SnapshotBuyer.fromJson(it) } }.filterNotNull()
            }.orEmpty(),
        )
    }
}
