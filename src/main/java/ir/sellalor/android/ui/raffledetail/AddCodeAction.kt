/*
 * Builds a callback that calls vm.addCode(n) when invoked.
 */
package ir.sellalor.android.ui.raffledetail

internal fun addCodeAction(vm: SellViewModel, n: Int): () -> Unit = { vm.addCode(n) }
