package ir.sellalor.android.ui.common

import ir.sellalor.android.core.util.faNum
import kotlin.ranges.IntRange

// Helpers that build Persian label text for digit counts and number ranges.
private fun tripleLabel(digits: Int): String =
    if (digits > 3) "سه رقم یکسان یا بیشتر" else "سه رقم یکسان"

/**
 * A one-value range prints one number; otherwise both bounds, e.g. 2..5 → "۲ تا ۵".
 */
private fun fmtBounds(r: IntRange): String =
    if (r.first == r.last) r.first.faNum() else "${r.first.faNum()} تا ${r.last.faNum()}"
