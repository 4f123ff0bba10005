/*
 * Holds an import entry's body with an optional amount and receivedAt.
 */
package ir.sellalor.android.data.model

data class ImportItem(val body: String, val amountRial: Long?, val receivedAt: Long?)
