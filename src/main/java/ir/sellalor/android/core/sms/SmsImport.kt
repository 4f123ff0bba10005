package ir.sellalor.android.core.sms

import android.content.Context
import android.provider.Telephony
import ir.sellalor.android.core.util.fa
import ir.sellalor.android.core.util.toEnDigits
import java.util.Calendar
import java.util.Locale

/**
 * The digit lookarounds stop a match from starting or ending inside a longer run of digits.
 */
private val tsKeshavarzi = Regex("(?<![0-9])([0-9]{2})([0-9]{2})([0-9]{2})-([0-9]{2}):([0-9]{2})(?![0-9])")   // 140512-09:32
private val tsKeshavarziSlash = Regex("(?<![0-9])([0-9]{2})/([0-9]{2})/([0-9]{2})-([0-9]{2}):([0-9]{2})(?![0-9])") // 15/02/13-20:36 (کشاورزی)
private val tsMelli = Regex("(?<![0-9])([0-9]{2})([0-9]{2})-([0-9]{2}):([0-9]{2})(?![0-9])")             // 0512-09:32
private val tsPasargad = Regex("(?<![0-9])([0-9]{2})/([0-9]{2})[_ ]([0-9]{2}):([0-9]{2})(?![0-9])")     // 0207_21:04 (پاسارگاد)

// Jalali years at which the 33-year leap cycle breaks
private val jalBreaks = intArrayOf(-61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210, 1635, 2060, 2097,
    2192, 2262, 2324, 2394, 2456, 3178)

/** Persian names of the twelve Jalali months, Farvardin first. */
val jalaliMonthNames = listOf("فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور", "مهر",
    "آبان", "آذر", "دی", "بهمن", "اسفند")

/**
 * Split an inbox-dump text into per-transaction blocks.
 *
 * Preferred: a blank line between blocks → split on blank lines.
 * Fallback: no blank lines → find short lines (3–40 chars, without ':' or '؛') that
 * occur at least twice. If the last line is one of them, such lines end a block;
 * otherwise each of them starts a new block. Blocks are kept in source (top-to-bottom) order.
 */
fun splitSmsDump(text: String): List<String> {
    val normalized = text.replace("\r\n", "\n").trim()
    if (normalized.isBlank()) return emptyList()

    val byBlank = normalized.split(Regex("\n\\s*\n")).map { it.trim() }.filter { it.isNotBlank() }
    // A single blank-separated block falls through to the repeated-line heuristic.
    if (byBlank.size > 1) return byBlank

    val lines = normalized.lines()
    if (lines.size < 2) return listOf(normalized)

    val trimmed = lines.map { it.trim() }
    // Lines holding ':' or '؛', such as times like 09:32, can never act as separators.
    val candidates = trimmed.filter { it.length in 3..40 && ':' !in it && '؛' !in it }
    val repeated = candidates.groupingBy { it }.eachCount().filter { it.value >= 2 }.keys
    if (repeated.isEmpty()) return listOf(normalized)

    // A repeated last line marks block ends; otherwise repeated lines mark block starts
    val trailingSuffix = lines.lastOrNull()?.trim()?.takeIf { it in repeated }?.let { setOf(it) } ?: emptySet()
    // When the last line repeats, only that one line ends blocks; other repeated lines then never
    // split.
    val splitters = if (trailingSuffix.isNotEmpty()) emptySet() else repeated

    val blocks = mutableListOf<String>()
    val current = StringBuilder()
    // An empty builder is not flushed, so a splitter on the first line creates no empty block.
    fun flush() { if (current.isNotBlank()) { blocks.add(current.toString().trim()); current.clear() } }
    for (l in lines) {
        val t = l.trim()
        // Blank lines are dropped inside blocks.
        if (t.isBlank()) continue
        if (t in splitters) flush()
        if (current.isNotEmpty()) current.append('\n')
        current.append(t)
        if (t in trailingSuffix) flush()
    }
    flush()
    return blocks.ifEmpty { listOf(normalized) }
}

// Gregorian March day of Farvardin 1st for Jalali year jy: {gregorianYear, marchDay}
private fun jalCalMarch(jy: Int): IntArray {
    val gy = jy + 621
    var jump = 0
    var jp = jalBreaks[0]
    var leapJ = -14
    for (i in 1 until jalBreaks.size) {
        val jm = jalBreaks[i]
        jump = jm - jp
        if (jy < jm) break
        leapJ += jump / 33 * 8 + jump % 33 / 4
        jp = jm
    }
    val n = jy - jp
    leapJ += n / 33 * 8 + (n % 33 + 3) / 4
    if (jump % 33 == 4 && jump - n == 4) leapJ++
    val leapG = gy / 4 - (gy / 100 + 1) * 3 / 4 - 150
    return intArrayOf(gy, 20 + leapJ - leapG)
}

// Gregorian date → Julian day number
private fun g2d(gy: Int, gm: Int, gd: Int): Int {
    val a = (gm - 8) / 6
    return (gy + a + 100100) * 1461 / 4 + ((gm + 9) % 12 * 153 + 2) / 5 + gd - 34840408 -
        ((gy + 100100 + a) / 100 * 3 / 4 - 752)
}

// Jalali date → Julian day number
private fun j2d(jy: Int, jm: Int, jd: Int): Int {
    val r = jalCalMarch(jy)
    // Months before Mehr add nothing from the second term. For jm 8 the offset is 7*31 - 1 = 216,
    // which is six 31-day months plus one 30-day month.
    return g2d(r[0], 3, r[1]) + (jm - 1) * 31 - jm / 7 * (jm - 7) + jd - 1
}

// Julian day number → Gregorian {year, month, day}
private fun d2g(jdn: Int): IntArray {
    var j = 4 * jdn + 139361631
    j += (4 * jdn + 183187720) / 146097 * 3 / 4 * 4 - 3908
    val i = j % 1461 / 4 * 5 + 308
    val gd = i % 153 / 5 + 1
    val gm = i / 153 % 12 + 1
    val gy = j / 1461 - 100100 + (8 - gm) / 6
    return intArrayOf(gy, gm, gd)
}

// Jalali year containing the given Gregorian date
private fun jalaliYearOf(gy: Int, gm: Int, gd: Int): Int {
    val jdn = g2d(gy, gm, gd)
    var jy = gy - 621
    // The guess gy - 621 is corrected upward or downward until jdn falls within [Farvardin 1 of
    // jy, Farvardin 1 of jy+1).
    while (jdn >= j2d(jy + 1, 1, 1)) jy++
    while (jdn < j2d(jy, 1, 1)) jy--
    return jy
}

/**
 * Parse a transaction timestamp embedded in the message body.
 * Handles: 140512-09:32 (کشاورزی), 15/02/13-20:36 (کشاورزی), 0512-09:32 (ملی), 0207_21:04 (پاسارگاد).
 * Year-less formats assume the most-recent occurrence of that date.
 * Returns Unix epoch millis, or null if no timestamp found.
 */
fun parseSmsTimestamp(body: String): Long? {
    // Persian digits become ASCII so the patterns can match them.
    val t = body.toEnDigits()
    val now = Calendar.getInstance()
    val gy = now.get(Calendar.YEAR); val gm = now.get(Calendar.MONTH) + 1; val gd = now.get(Calendar.DAY_OF_MONTH)
    val todayJy = jalaliYearOf(gy, gm, gd)

    // The formats that carry a year are tried first, so they win when a body also holds a
    // year-less stamp.
    tsKeshavarzi.find(t)?.let { m ->
        val (y, mo, d, h, mi) = m.destructured
        return parseSmsTimestampWithYear(todayJy, y.toInt(), mo.toInt(), d.toInt(), h.toInt(), mi.toInt())
    }
    tsKeshavarziSlash.find(t)?.let { m ->
        val (y, mo, d, h, mi) = m.destructured
        return parseSmsTimestampWithYear(todayJy, y.toInt(), mo.toInt(), d.toInt(), h.toInt(), mi.toInt())
    }
    tsPasargad.find(t)?.let { m ->
        val (_, mo, d, h, mi) = m.groupValues
        return parseSmsTimestampYearless(todayJy, mo.toInt(), d.toInt(), h.toInt(), mi.toInt())
    }
    tsMelli.find(t)?.let { m ->
        val (_, mo, d, h, mi) = m.groupValues
        return parseSmsTimestampYearless(todayJy, mo.toInt(), d.toInt(), h.toInt(), mi.toInt())
    }
    return null
}

private fun parseSmsTimestampMillis(jy: Int, jm: Int, jd: Int, h: Int, mi: Int): Long? {
    // Hours and minutes come from two-digit groups and are never negative, so only the upper
    // bounds are checked.
    if (jm !in 1..12 || jd !in 1..31 || h > 23 || mi > 59) return null
    val g = d2g(j2d(jy, jm, jd)); val cal = Calendar.getInstance()
    // Calendar months are zero-based, and the time is taken in the device's default timezone.
    cal.set(g[0], g[1] - 1, g[2], h, mi, 0); cal.set(Calendar.MILLISECOND, 0)
    return cal.timeInMillis
}

/**
 * For year-less dates (ملی, پاسارگاد): use todayJy unless that date is >1 day in the
 * future, in which case the transaction belongs to the previous Jalali year.
 */
private fun parseSmsTimestampYearless(todayJy: Int, jm: Int, jd: Int, h: Int, mi: Int): Long? {
    val t = parseSmsTimestampMillis(todayJy, jm, jd, h, mi) ?: return null
    // A date up to one day ahead of now stays in the current year; anything later is read as last
    // year. For example, 12/29 seen on Farvardin 5th of 1405 resolves to 1404.
    return if (t > System.currentTimeMillis() + 86_400_000L) parseSmsTimestampMillis(todayJy - 1, jm, jd, h, mi) else t
}

/**
 * Resolve a year-bearing timestamp with a 2-digit year. The year is read as 14yy;
 * if that is after the current Jalali year, 13yy is used instead.
 */
private fun parseSmsTimestampWithYear(todayJy: Int, yy: Int, jm: Int, jd: Int, h: Int, mi: Int): Long? {
    val jyAssumed = 1400 + yy
    // For example, with todayJy 1404, yy 04 gives 1404, but yy 05 gives 1405, which is in the
    // future, so 1305 is used.
    val jy = if (jyAssumed > todayJy) yy + 1300 else jyAssumed
    return parseSmsTimestampMillis(jy, jm, jd, h, mi)
}

/** Convert Unix epoch millis to Jalali (Persian solar) {year, month, day}. */
fun jalaliDateOf(epochMillis: Long): Triple<Int, Int, Int> {
    val c = Calendar.getInstance().apply { timeInMillis = epochMillis }
    val gy = c.get(Calendar.YEAR); val gm = c.get(Calendar.MONTH) + 1; val gd = c.get(Calendar.DAY_OF_MONTH)
    val jy = jalaliYearOf(gy, gm, gd)
    var doy = g2d(gy, gm, gd) - j2d(jy, 1, 1)
    // The first six months have 31 days each, 186 in total. doy 185 gives month 6, day 31, and doy
    // 186 gives month 7, day 1.
    return if (doy < 186) Triple(jy, doy / 31 + 1, doy % 31 + 1)
    else { doy -= 186; Triple(jy, doy / 30 + 7, doy % 30 + 1) }
}

// ── Jalali → Gregorian ──
private fun jalaliLeap(jy: Int): Boolean = (j2d(jy + 1, 1, 1) - j2d(jy, 1, 1)) == 366

/** Convert Jalali (y,m,d,h,mi) to Unix epoch millis (device timezone). Returns null if invalid. */
fun jalaliToEpochMillis(jy: Int, jm: Int, jd: Int, h: Int, mi: Int): Long? {
    if (jy !in 1300..1500 || jm !in 1..12 || h !in 0..23 || mi !in 0..59) return null
    // Months 1 to 6 have 31 days and months 7 to 11 have 30; Esfand has 30 only in a leap year.
    val mlen = when { jm <= 6 -> 31; jm <= 11 -> 30; else -> if (jalaliLeap(jy)) 30 else 29 }
    if (jd !in 1..mlen) return null
    val g = d2g(j2d(jy, jm, jd)); val cal = Calendar.getInstance()
    cal.set(g[0], g[1] - 1, g[2], h, mi, 0); cal.set(Calendar.MILLISECOND, 0)
    return cal.timeInMillis
}

/** Render an epoch millis as Persian Jalali date/time, e.g. "۱۴۰۵/۰۶/۲۳ ۰۹:۱۵". */
fun faEpoch(epochMillis: Long): String {
    val c = Calendar.getInstance().apply { timeInMillis = epochMillis }
    val (jy, jm, jd) = jalaliDateOf(epochMillis)
    // Locale.US keeps the formatted digits ASCII before fa() is applied.
    return String.format(Locale.US, "%04d/%02d/%02d %02d:%02d", jy, jm, jd, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)).fa()
}
@JvmName("faEpochExt") fun Long.faEpoch(): String = faEpoch(this)

/**
 * Read inbox SMS received since [sinceMillis] from senders matching [numbers];
 * parts sharing sender and timestamp are joined into one message.
 */
fun queryInboxSms(ctx: Context, sinceMillis: Long, numbers: Set<String>): List<InboxSms> {
    val raw = mutableListOf<Triple<String, String, Long>>()
    ctx.contentResolver.query(
        Telephony.Sms.Inbox.CONTENT_URI,
        arrayOf("address", "body", "date"),
        "date >= ?", arrayOf(sinceMillis.toString()), "date ASC"
    )?.use { cur ->
        val iA = cur.getColumnIndexOrThrow("address")
        val iB = cur.getColumnIndexOrThrow("body")
        val iD = cur.getColumnIndexOrThrow("date")
        // A null address or body becomes "", and empty senders are dropped below.
        while (cur.moveToNext()) raw.add(Triple(cur.getString(iA) ?: "", cur.getString(iB) ?: "", cur.getLong(iD)))
    }
    return raw.map { Triple(normalizeSmsSender(it.first), it.second, it.third) }
        .filter { (sender, _, _) -> sender.isNotEmpty() && numbers.any { n -> senderMatches(sender, n) } }
        .groupBy { it.first to it.third }
        .map { (key, rows) ->
            val body = rows.joinToString("") { it.second }
            InboxSms(key.first, body, key.second, parseAmountRial(body))
        }
        .filter { it.body.isNotBlank() }
        .sortedBy { it.date }
}
