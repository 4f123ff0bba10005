/*
 * Pins the plain-text rules for bank SMS. Direction comes from keywords first and from the
 * amount's sign second, and the transaction amount is picked over balances and account numbers.
 * Sender numbers are compared across their forms, and Iranian mobiles are normalized to the
 * 11-digit 09… form.
 */
package ir.sellalor.android.core.sms

import ir.sellalor.android.core.contacts.normalizeIranianMobile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SmsRulesTest {

    @Test
    fun directionFromWordsThenAmountSign() {
        // Mellat writes واريز with the Arabic yeh.
        assertEquals(TxDirection.Credit, detectTxDirection("بانك ملت\nواريز 1,500,000 ريال\nبه حساب 12345\nمانده 9,000,000"))
        // Persian digits and no space after the colon still give Debit from the keyword.
        assertEquals(TxDirection.Debit, detectTxDirection("بانک ملی\nبرداشت:۲۰۰,۰۰۰\nمانده:۵,۰۰۰,۰۰۰\n۰۵۱۲-۰۹:۳۲"))
        // With no keyword, the leading plus of the amount alone gives Credit.
        assertEquals(TxDirection.Credit, detectTxDirection("+1,500,000\n207.8000.1234567.1\n0207_21:04"))
        // The balance's "+" does not count; the amount's "-" does.
        assertEquals(TxDirection.Debit, detectTxDirection("انتقال:1,000,000-\nمانده:5,000,000+\n0512-09:32"))
        // The dash inside the timestamp is no sign.
        assertEquals(TxDirection.Unknown, detectTxDirection("حساب 0123\nموجودی شما\n0512-09:32"))
    }

    @Test
    fun amountIsTheTransactionNotTheBalance() {
        assertEquals(1_500_000L, parseAmountRial("بانک ملی\nواریز:1,500,000+\nحساب:0123456789\nمانده:12,300,000\n0512-09:32"))
        // Balance first, Persian digits with ٬.
        assertEquals(1_500_000L, parseAmountRial("مانده: ۱۲٬۳۰۰٬۰۰۰\nواریز: ۱٬۵۰۰٬۰۰۰ ریال"))
        // One line, Arabic comma as separator.
        assertEquals(250_000L, parseAmountRial("واریز 250،000 ریال مانده 9،000،000"))
        // مبلغ beats the account number that follows واریز.
        assertEquals(3_000_000L, parseAmountRial("واریز به حساب 0123456789\nمبلغ: 3000000 ریال"))
        // A message with only a balance, or a one-time-code message, gives no amount at all.
        assertNull(parseAmountRial("مانده: 5,000,000\n0512-09:32"))
        assertNull(parseAmountRial("کد تایید شما 12345 است"))
    }

    @Test
    fun senderFormsMeet() {
        assertTrue(senderMatches("+98 912-123-4567", "09121234567"))
        // Persian digits without a country code meet a +98 form.
        assertTrue(senderMatches("۹۸۷۰۰۷۱۷", "+9898700717"))
        assertFalse(senderMatches("09121234567", "09121234568"))
        // An empty expected sender matches nothing.
        assertFalse(senderMatches("09121234567", ""))
    }

    @Test
    fun iranianMobileForms() {
        // Persian and Arabic-Indic digits, spaces, dashes and the 98, +98 and 0098 prefixes all
        // come out the same. The input value doubles as the assertion message.
        for (v in listOf("۰۹۱۲ ۱۲۳ ۴۵۶۷", "9121234567", "989121234567", "+98 912 123 4567", "0098-912-123-4567", "٠٩١٢١٢٣٤٥٦٧")) {
            assertEquals(v, "09121234567", normalizeIranianMobile(v))
        }
        // A landline and a ten-digit number that starts with 0 both give null.
        assertNull(normalizeIranianMobile("02188776655"))
        assertNull(normalizeIranianMobile("0912123456"))
    }
}
