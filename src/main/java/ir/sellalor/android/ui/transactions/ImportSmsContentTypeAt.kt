/*
 * Turns a list index into the content type computed for the OrgCard stored there.
 */
package ir.sellalor.android.ui.transactions

import ir.sellalor.android.data.model.OrgCard

class ImportSmsContentTypeAt(private val contentType: (OrgCard) -> Any?, private val items: List<OrgCard>) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
