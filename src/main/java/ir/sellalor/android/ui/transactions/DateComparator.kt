/*
 * Orders TxDaySummary values by their date field, ascending, using compareValues.
 */
package ir.sellalor.android.ui.transactions

import ir.sellalor.android.data.model.TxDaySummary

internal class DateComparator<T> : Comparator<TxDaySummary> {
    override fun compare(a: TxDaySummary, b: TxDaySummary): Int = compareValues(a.date, b.date)
}
