/*
 * Maps a position to the key that key gives for the code there.
 */
package ir.sellalor.android.ui.raffledetail

import ir.sellalor.android.data.model.RaffleCode

class CodesPanelItemKey(
    private val key: (RaffleCode) -> Any,
    private val items: List<RaffleCode>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
