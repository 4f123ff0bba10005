/*
 * Checks how a CodePattern turns a purchase of N codes with a given digit count into pair and
 * triple counts. requestBounds gives the allowed ranges, request draws within them, and isValid
 * checks the settings themselves.
 */
package ir.sellalor.android.data.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// In the sandbox: kotlin.random reads android.os.Build, which only works there.
@RunWith(RobolectricTestRunner::class)
class CodePatternTest {

    /**
     * One pair per 4 codes and one triple per 10.
     */
    private val pattern = CodePattern(enabled = true, pairEvery = 4, tripleEvery = 10)

    @Test
    fun floorIsGuaranteedAndTheRemainderGoesByChanceWithinTheBounds() {
        // 10 codes: pairs 10 / 4 = 2 rest 2, triples 10 / 10 = 1 rest 0.
        assertEquals(2..3 to 1..1, pattern.requestBounds(10, 3))
        // Each draw has a one-in-two chance, so 400 draws miss one of the two counts with a chance
        // of about 2 × 0.5^400, and the set check does not flake.
        val pairs = (1..400).map { pattern.request(10, 3) }.onEach {
            assertEquals(1, it.tripleCount)
        }.map { it.pairCount }.toSet()
        // The remainder 2 of 4 wins one more pair about half the time: both counts show up.
        assertEquals(setOf(2, 3), pairs)
    }

    @Test
    fun minGatesMaxCapsAndZeroIsOff() {
        val limited = pattern.copy(pairMin = 5, pairMax = 1, tripleMin = 20)
        // Under pairMin nothing; from it on at most pairMax; tripleMin 20 not reached by 12.
        assertEquals(0..0 to 0..0, limited.requestBounds(4, 3))
        // 12 / 4 = 3 pairs, capped to pairMax 1.
        assertEquals(1..1 to 0..0, limited.requestBounds(12, 3))
        assertEquals(CodeMixRequest(1, 0), limited.request(12, 3))
        // pairEvery 0 means no pairs at all; a disabled pattern asks for nothing.
        assertEquals(CodeMixRequest(0, 1), pattern.copy(pairEvery = 0).request(10, 3))
        assertEquals(CodeMixRequest(), pattern.copy(enabled = false).request(10, 3))
        // No triples under three digits, nothing under two.
        assertEquals(2..3 to 0..0, pattern.requestBounds(10, 2))
        assertEquals(0, pattern.request(10, 2).tripleCount)
        assertEquals(CodeMixRequest(), pattern.request(10, 1))
    }

    @Test
    fun isValidRejectsNegativesAndQuotasAbovePurchase() {
        assertTrue(pattern.isValid())
        assertTrue(pattern.copy(pairEvery = 2, tripleEvery = 2).isValid())
        assertFalse(pattern.copy(pairEvery = 1, tripleEvery = 2).isValid())
        assertFalse(pattern.copy(tripleMax = -1).isValid())
    }
}
