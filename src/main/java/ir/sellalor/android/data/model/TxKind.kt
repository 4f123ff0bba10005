/*
 * Two transaction kinds, each paired with its lowercase wire string.
 */
package ir.sellalor.android.data.model

enum class TxKind(val wire: String) { Sale("sale"), Bot("bot") }
