/*
 * Exposes vm.dismissSuggestions as a bound no-argument callback reference.
 */
package ir.sellalor.android.ui.raffledetail

internal fun dismissSuggestionsRef(vm: SellViewModel): () -> Unit = vm::dismissSuggestions
