/*
 * Turns a list index into the key computed for the OrgCard stored there.
 */
package ir.sellalor.android.ui.transactions

import ir.sellalor.android.data.model.OrgCard

class ManualTxKeyAt(private val key: (OrgCard) -> Any, private val items: List<OrgCard>) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(items[idx])
}
