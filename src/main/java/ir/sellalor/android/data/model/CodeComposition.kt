package ir.sellalor.android.data.model

import kotlin.random.Random

// ── Composition classification ──
//
// Looks at the lowest [digits] digits of a code:
//   no digit repeated → 0 (Unique),  highest repeat is 2 → 1 (Duplicate),  any repeat ≥3 → 2 (Triplicate).

fun classifyCode(number: Int, digits: Int): Int {
    val counts = IntArray(10)
    var rem = number
    // Reads exactly digits places with zero padding, so classifyCode(7, 3) sees 0,0,7 and returns
    // 1.
    repeat(digits) { counts[rem % 10]++; rem /= 10 }
    val maxCount = counts.max()
    return when { maxCount >= 3 -> 2; maxCount == 2 -> 1; else -> 0 }
}

/** Counts Unique/Duplicate/Triplicate codes in [start]..[end]; large ranges are estimated by sampling. */
fun countMix(start: Int, end: Int, digits: Int): Triple<Int, Int, Int> {
    val span = end - start + 1
    val counts = IntArray(3)
    if (span <= 0) return Triple(0, 0, 0)
    // Ranges of up to 200,000 codes are counted exactly.
    if (span <= 200_000) {
        for (n in start..end) counts[classifyCode(n, digits)]++
        return Triple(counts[0], counts[1], counts[2])
    }
    val sampleSize = 30_000
    val sampleCounts = IntArray(3)
    repeat(sampleSize) {
        val n = start + Random.nextInt(span)
        sampleCounts[classifyCode(n, digits)]++
    }
    // Scales each sample share to the span in Long, e.g. 6,000 of 30,000 over 1,000,000 codes
    // gives 200,000; results vary per call and truncation can leave the sum below span.
    return Triple(
        (sampleCounts[0].toLong() * span / sampleSize).toInt(),
        (sampleCounts[1].toLong() * span / sampleSize).toInt(),
        (sampleCounts[2].toLong() * span / sampleSize).toInt(),
    )
}
