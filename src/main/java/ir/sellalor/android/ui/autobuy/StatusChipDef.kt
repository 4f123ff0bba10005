/*
 * Describes a status chip, with count defaulting to zero and hot to false.
 */
package ir.sellalor.android.ui.autobuy

internal data class StatusChipDef(val key: String, val label: String, val count: Int = 0, val hot: Boolean = false)
