/*
 * Three transaction states, each paired with its lowercase wire string.
 */
package ir.sellalor.android.data.model

enum class TxStatus(val wire: String) { Pending("pending"), Open("open"), Done("done") }
