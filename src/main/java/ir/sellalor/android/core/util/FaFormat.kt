package ir.sellalor.android.core.util

import java.util.Locale

/**
 * Persian display helpers used across the whole app:
 *
 *   - [fa] / [faNum] — ASCII digits → Persian digits for display.
 *   - [faNumCompact] — large numbers abbreviated (۱۲۳k) when >= 10,000.
 *   - [ltr] — wraps Latin/numeric tokens that sit inside an RTL run in a
 *     left-to-right isolate so digits don't reorder.
 *   - [maskMobile] — masks all but the last four digits of a mobile number, or
 *     shows it fully in LTR.
 *   - [toEnDigits] / [mobileSearchNeedle] / [extractIranMobile] — digit helpers
 *     for phone search across formats (`0917…`, `+98917…`, pasted messages).
 *   - [faDate] / [faDateTime] / [faTime] — render Shamsi dates from backend
 *     ISO strings (`YYYY-MM-DD…`) as Persian digits. No external library — a
 *     small Gregorian→Jalali conversion is implemented inline.
 */

private const val AR_DIGITS = "\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669"
/**
 * The position in the string equals the digit value.
 */
private const val FA_DIGITS = "\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9"

// LRI / PDI — bidi isolate. Use for mixed RTL (Persian) + LTR (digits, English,
// punctuation) text so digit groups don't reorder around the surrounding RTL letters.
private const val LRI = "\u2066"
/**
 * Every LRI must be closed by a PDI, or text after it stays isolated.
 */
private const val PDI = "\u2069"

/** Convert ASCII digits in this string to Persian (Eastern Arabic) digits. Safe on empty input. */
fun fa(v: Any?): String {
    // Null becomes an empty string, not the text "null".
    val s = v?.toString().orEmpty()
    val sb = StringBuilder(s.length)
    for (ch in s) {
        sb.append(
            when (ch) {
                in '0'..'9' -> FA_DIGITS[ch - '0']
                else -> ch
            },
        )
    }
    return sb.toString()
}

/** Format a Long with thousands separators (`,`) then translate to Persian digits. */
fun faNum(v: Long): String = fa(String.format(Locale.US, "%,d", v))

fun faNum(v: Int): String = faNum(v.toLong())

/**
 * faNumCompact collapses large numbers to a short form so stats don't overflow
 * card width. Values below 10,000 are shown with thousand separators; from
 * 10,000 on, whole thousands are shown with a "k" suffix.
 *
 * Examples:
 *   faNumCompact(9_234) -> "۹,۲۳۴"
 *   faNumCompact(12_345) -> "۱۲k"
 *   faNumCompact(1_234_567) -> "۱,۲۳۴k"
 */
fun faNumCompact(v: Long): String {
    val threshold = 10_000L
    if (v >= threshold) {
        // Render whole thousands (e.g. 12_345 -> "12k"), Persian-digitized.
        val thousands = v / 1_000L
        return faNum(thousands) + "k"
    }
    return faNum(v)
}

fun faNumCompact(v: Int): String = faNumCompact(v.toLong())

/**
 * faCode returns [n] zero-padded to [digits] digits, in Persian digits.
 *
 * Example: faCode(1, 3) -> "۰۰۱", faCode(10, 4) -> "۰۰۱۰".
 */
fun faCode(n: Int, digits: Int): String = fa(n.toString().padStart(digits, '0'))

/**
 * codeDigits returns the number of digits to zero-pad so "end" has no left-side padding.
 *   codeDigits(100) -> 3, codeDigits(1000) -> 4
 */
fun codeDigits(endNumber: Int): Int = if (endNumber > 0) endNumber.toString().length else 0

/** Normalize Persian/Arabic digits to ASCII 0-9 — needed before regex or phone parsing. */
fun toEnDigits(s: String): String {
    val sb = StringBuilder(s.length)
    for (ch in s) {
        sb.append(
            when (ch) {
                in '\u06F0'..'\u06F9' -> ch - 0x06F0 + '0'.code // ۰-۹
                in '\u0660'..'\u0669' -> ch - 0x0660 + '0'.code // ٠-٩
                else -> ch
            },
        )
    }
    return sb.toString()
}

/**
 * ltr wraps a Latin / ASCII run in a Left-to-Right Isolate
 * (U+2066 ... U+2069). Use for any value that must not reorder inside an RTL
 * Persian sentence — digits, order IDs, tracking numbers, phone numbers, code
 * strings. The isolate is treated as a single unit by the Unicode BiDi
 * algorithm, so characters around it keep correct directionality and the
 * content inside never flips. Safe on null/empty — returns an em-dash.
 *
 * For `ID: ۱۲۳۴` the usage pattern is `"شناسه: ${ltr(fa(id))}"` — do NOT wrap
 * the whole sentence in ltr().
 */
fun ltr(s: String?): String = if (s.isNullOrEmpty()) "—" else "${LRI}${s}${PDI}"

/**
 * maskMobile renders a phone number as `•••• XXXX` (last four digits only).
 * When [full] is true the number is shown whole, wrapped in LTR.
 * Em-dash placeholder for blank.
 */
fun maskMobile(mobile: String?, full: Boolean = false): String {
    if (mobile.isNullOrBlank()) return "—"
    if (full) return ltr(fa(mobile))
    // The last four characters are taken from the raw string. Input shorter than four is shown
    // whole.
    val last = mobile.takeLast(4)
    return "${LRI}\u2022\u2022\u2022\u2022 ${fa(last)}${PDI}"
}

/** faMobile renders an unmasked phone number as Persian digits, LTR-isolated. Em-dash for null/empty. */
fun faMobile(mobile: String?): String = ltr(mobile?.replace("+98", "0")?.let { fa(it) })

/**
 * ordinalFa(1) -> "نفر اول", ordinalFa(2) -> "نفر دوم" etc.; numbers outside
 * 1..10 fall back to "نفر " plus the Persian-digit number.
 */
private val ORDINAL_NAMES = listOf(
    "", "اول", "دوم", "سوم", "چهارم", "پنجم",
    "ششم", "هفتم", "هشتم", "نهم", "دهم",
)

fun ordinalFa(n: Int): String {
    // Index 0 of ORDINAL_NAMES is a placeholder, so n indexes the list directly.
    val name = if (n in 1..10) ORDINAL_NAMES[n] else faNum(n)
    return "نفر ${name}"
}

// ---------------------------------------------------------------------------
// Phone normalization helpers (Iran)
// ---------------------------------------------------------------------------

/**
 * intlMobile converts an Iranian mobile to the bare E.164 digit string WITHOUT
 * a leading '+': `989123456789`. Returns an empty string for null/blank input.
 *
 * Accepted inputs:
 *   - `09…` (local format)             → `98` + digits after the 0
 *   - `9…`  (10 digits, no leading 0)  → `98` + `9…`
 *   - `989…` (12 digits)               → unchanged
 *   - `+989…`                          → digits only after +
 *   - `00989…`                         → leading 00 dropped
 *
 * Whitespace and formatting chars (`-`, `(`, `)`, spaces) are stripped.
 */
fun intlMobile(mobile: String?): String {
    if (mobile.isNullOrBlank()) return ""
    val sb = StringBuilder()
    for (ch in toEnDigits(mobile)) if (ch.isDigit()) sb.append(ch)
    var digits = sb.toString()
    // Strip international prefix 00
    if (digits.startsWith("00")) digits = digits.drop(2)
    if (digits.startsWith("0")) {
        // 0917… → 98917…
        return "98" + digits.drop(1)
    }
    if (digits.length == 10 && digits.startsWith("9")) {
        // 917… → 98917…
        return "98" + digits
    }
    return digits
}

/**
 * telUri builds a `tel:+989…` URI from any mobile shape the app encounters
 * (local 09…, intl 98…, bare 9…, +98…, 0098…). Returns null when the input
 * can't be normalized into an Iranian mobile number.
 */
fun telUri(mobile: String?): String? {
    val intl = intlMobile(mobile)
    // Only a 12-digit number starting with 989 gives a URI. Anything else is null.
    return if (intl.length == 12 && intl.startsWith("989")) "tel:+$intl" else null
}

/**
 * localMobile normalizes any of the accepted Iranian mobile forms above to the
 * LOCAL format `09xxxxxxxxx` (11 digits with the leading 0). Falls back to the
 * digits-only input when it has fewer than 10 digits.
 */
fun localMobile(mobile: String?): String {
    if (mobile.isNullOrBlank()) return ""
    val sb = StringBuilder()
    for (ch in toEnDigits(mobile)) if (ch.isDigit()) sb.append(ch)
    val digits = sb.toString()
    // The last 10 digits are kept whatever the prefix, so "+98 912 345 6789" becomes
    // "09123456789".
    if (digits.length >= 10) {
        // "0" + last 10 digits
        return "0" + digits.takeLast(10)
    }
    return digits
}

/**
 * mobileSearchNeedle prepares a user-typed search term for substring matching
 * against stored mobile numbers. Converts Persian digits, strips all
 * separators, and normalizes the `0098` / `+98` country-code shape into the
 * local `09…` shape.
 */
fun mobileSearchNeedle(term: String): String {
    var digits = toEnDigits(term).filter { it.isDigit() }
    // The bare "98" prefix is rewritten only for a full 12-digit term, so shorter partial terms
    // stay as typed.
    if (digits.startsWith("0098")) digits = "0" + digits.drop(4)
    else if (digits.startsWith("98") && digits.length == 12) digits = "0" + digits.drop(2)
    return digits
}

private val MOBILE_RUN = Regex("""[+\d][\d\s.()\-_/]{8,}\d""")
private val MOBILE_09 = Regex("""09\d{9}""")
private val MOBILE_9 = Regex("""9\d{9}""")
private val MOBILE_LOCAL = Regex("""^09\d{9}$""")

/**
 * extractIranMobile pulls an Iranian mobile from free text (SMS templates,
 * addresses, notes). Returns the local `09xxxxxxxxx` form, or null when no
 * mobile is found.
 */
fun extractIranMobile(text: String?): String? {
    if (text == null) return null
    val scan = toEnDigits(text)
    // A run must start with '+' or a digit, end with a digit and be at least 10 characters long.
    // toEnDigits runs first because regex \d matches only ASCII digits.
    for (run in MOBILE_RUN.findAll(scan)) {
        var digits = run.value.filter { it.isDigit() }
        when {
            digits.startsWith("0098") -> digits = "0" + digits.drop(4)
            digits.startsWith("98") && digits.length == 12 -> digits = "0" + digits.drop(2)
            digits.length == 10 && digits.startsWith("9") -> digits = "0" + digits
        }
        if (digits.matches(MOBILE_LOCAL)) return digits
        MOBILE_09.find(digits)?.let { return it.value }
        MOBILE_9.find(digits)?.let { return "0" + it.value }
    }
    return null
}

// ---------------------------------------------------------------------------
// Jalali/Shamsi conversion
// ---------------------------------------------------------------------------

// jalaliDay converts a Gregorian calendar day into a (JalaliYear, JalaliMonth,
// JalaliDay) triple.
private fun jalaliDay(gy: Int, gm: Int, gd: Int): Triple<Int, Int, Int> {
    val gdm = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)
    val gy2 = if (gm > 2) gy + 1 else gy
    // Leap days are counted through gy2, so a date after February also counts the 29 February of
    // its own year. For example, 2025-03-21 gives 1404/01/01.
    var days = 355666 + 365 * gy + ((gy2 + 3) / 4) - ((gy2 + 99) / 100) + ((gy2 + 399) / 400)
    // gm must be 1..12 because it indexes gdm, which holds the days before each Gregorian month.
    days += gd + gdm[gm - 1]

    // 12053 days is one 33-year Jalali cycle (33 × 365 + 8), so whole cycles are taken off first.
    var jy = -1595 + 33 * (days / 12053)
    days %= 12053
    // 1461 days is a 4-year block. Of the leftover days, the block's first year has 366.
    jy += 4 * (days / 1461)
    days %= 1461
    // Past day 365 the date is in a later year of the block. The first year's extra day is removed
    // before dividing by 365.
    if (days > 365) {
        jy += (days - 1) / 365
        days = (days - 1) % 365
    }
    val jm: Int
    val jd: Int
    // The first six Jalali months have 31 days (6 × 31 = 186), and the rest have 30. Here days is
    // zero-based.
    if (days < 186) {
        jm = 1 + days / 31
        jd = 1 + days % 31
    } else {
        jm = 7 + (days - 186) / 30
        jd = 1 + (days - 186) % 30
    }
    return Triple(jy, jm, jd)
}

/**
 * faDate converts an ISO Gregorian timestamp (`YYYY-MM-DDT..` or `YYYY-MM-DD`)
 * into a Jalali date formatted as Persian digits with `/` separators:
 * `۱۴۰۴/۰۶/۲۶`. Returns an em-dash placeholder for null/blank input or when the
 * ISO prefix is malformed.
 */
fun faDate(iso: String?): String {
    if (iso.isNullOrBlank() || iso.length < 10) return "—"
    val gy = iso.substring(0, 4).toIntOrNull() ?: return "—"
    val gm = iso.substring(5, 7).toIntOrNull() ?: return "—"
    val gd = iso.substring(8, 10).toIntOrNull() ?: return "—"
    val (jy, jm, jd) = jalaliDay(gy, gm, gd)
    return fa(String.format(Locale.US, "%04d/%02d/%02d", jy, jm, jd))
}

/**
 * faDateTime renders `YYYY-MM-DDTHH:MM…` as `۱۴۰۴/۰۶/۲۶ ۱۴:۳۰` in Persian
 * digits. Trims seconds. Em-dash when the date part is missing.
 */
fun faDateTime(iso: String?): String {
    val date = faDate(iso)
    if (date == "—") return date
    // Take the HH:MM slice if present, else date-only.
    val time = iso!!.drop(11).take(5)
    // With fewer than 5 time characters, only the date is returned.
    return if (time.length == 5) "$date ${fa(time)}" else date
}

/** faTime extracts `HH:MM:SS` from an ISO timestamp and returns Persian digits. */
fun faTime(iso: String?): String {
    // A length of at least 19 keeps substring(11, 19) in range.
    if (iso.isNullOrBlank() || iso.length < 19) return "—"
    return fa(iso.substring(11, 19))
}

// Extension forms of the helpers above, as the screens call them.
fun String.fa(): String = fa(this)
@JvmName("faNumExt") fun Int.faNum(): String = faNum(this)
@JvmName("faNumExt") fun Long.faNum(): String = faNum(this)
@JvmName("toEnDigitsExt") fun String.toEnDigits(): String = toEnDigits(this)
@JvmName("ltrExt") fun String?.ltr(): String = ltr(this)
@JvmName("faMobileExt") fun String?.faMobile(): String = faMobile(this)
@JvmName("faDateExt") fun String?.faDate(): String = faDate(this)
@JvmName("localMobileExt") fun String?.localMobile(): String = localMobile(this)
