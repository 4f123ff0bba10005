/*
 * Turns a per-code content-type function into one that takes a position in items.
 */
package ir.sellalor.android.ui.raffledetail

import ir.sellalor.android.data.model.RaffleCode

class CodesPanelItemContentType(
    private val contentType: (RaffleCode) -> Any?,
    private val items: List<RaffleCode>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
