package ir.sellalor.android.core.sms

import ir.sellalor.android.core.util.toEnDigits

/** One inbox message from a configured sender; [date] is epoch ms. */
data class InboxSms(val sender: String, val body: String, val date: Long, val amountRial: Long?)

/** Direction of a bank SMS: money in, money out, or not known. */
enum class TxDirection { Credit, Debit, Unknown }

// A number with its separators (, ٬ ،) and an optional sign before or after it. A sign only
// counts when it does not sit between two digits (as in 0512-09:32), and masked card digits
// (****1234) never start a number.
private val amountRun = Regex("(?<![0-9*])([+-]?)([0-9]+(?:[,\u066C\u060C][0-9]+)*)([+-](?![0-9]))?")

/** ASCII digits, and the Persian forms of ی and ک in place of the Arabic ones banks often send. */
private fun normalizeBody(body: String): String = body.toEnDigits().replace('ي', 'ی').replace('ك', 'ک')

/**
 * واریز / انتقال به / a "+" amount mean Credit; برداشت / خرید / a "-" amount mean Debit.
 * The words win over the amount's sign, and credit is checked before debit.
 */
fun detectTxDirection(body: String): TxDirection {
    val t = normalizeBody(body)
    val sign = amountRunOf(t)?.sign
    return when {
        "واریز" in t || "انتقال به" in t -> TxDirection.Credit
        "برداشت" in t || "خرید" in t -> TxDirection.Debit
        sign == "+" -> TxDirection.Credit
        sign == "-" -> TxDirection.Debit
        else -> TxDirection.Unknown
    }
}

/** The transaction's amount in rial, never the balance (مانده); null when none. */
fun parseAmountRial(body: String): Long? = amountRunOf(normalizeBody(body))?.value

private class AmountRun(val label: String, val sign: String, val separated: Boolean, val value: Long)

/**
 * A number whose label since the previous number (or the line start) holds مانده is the balance.
 * Of the rest, the first found in this order is the amount: a signed number, one labelled مبلغ,
 * one with thousands separators, one labelled واریز / برداشت / انتقال / خرید.
 */
private fun amountRunOf(t: String): AmountRun? {
    var prevEnd = 0
    val runs = amountRun.findAll(t).mapNotNull { m ->
        val from = maxOf(prevEnd, t.lastIndexOf('\n', m.range.first) + 1)
        prevEnd = m.range.last + 1
        val digits = m.groupValues[2]
        val value = digits.filter { it in '0'..'9' }.toLongOrNull() ?: return@mapNotNull null
        AmountRun(t.substring(from, m.range.first), m.groupValues[1] + m.groupValues[3],
            digits.any { it !in '0'..'9' }, value)
    }.filter { "مانده" !in it.label }.toList()
    val words = listOf("واریز", "برداشت", "انتقال", "خرید")
    return runs.firstOrNull { it.sign.isNotEmpty() } ?: runs.firstOrNull { "مبلغ" in it.label }
        ?: runs.firstOrNull { it.separated } ?: runs.firstOrNull { r -> words.any { it in r.label } }
}

/** ASCII digits, no spaces or dashes. */
fun normalizeSmsSender(address: String): String = address.toEnDigits().filterNot { it.isWhitespace() || it == '-' }

/**
 * Both sides normalised, then leading "+" and zeros dropped; equal, or one a suffix of the
 * other, so +98912… and 0912… meet. An empty side never matches.
 */
fun senderMatches(sender: String, configured: String): Boolean {
    val a = normalizeSmsSender(sender).trimStart('+', '0')
    val b = normalizeSmsSender(configured).trimStart('+', '0')
    if (a.isEmpty() || b.isEmpty()) return false
    return a.endsWith(b, ignoreCase = true) || b.endsWith(a, ignoreCase = true)
}
