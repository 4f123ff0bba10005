package ir.sellalor.android.ui.contacts

import android.net.Uri
import androidx.compose.runtime.MutableState
import ir.sellalor.android.core.contacts.DeviceContact
import ir.sellalor.android.ui.common.Toasts

/**
 * Reads the picked URIs and appends them to the preview: re-picks ADD to
 * the list — deduped by mobile, first occurrence winning — instead of
 * replacing it, and every contact not already saved gets selected.
 */
internal suspend fun importPickedContacts(
    viewModel: ContactsViewModel,
    uris: List<Uri>,
    loadingState: MutableState<Boolean>,
    itemsState: MutableState<List<DeviceContact>?>,
    existing: Set<String>,
    selectedState: MutableState<Set<String>>,
) {
    loadingState.value = true
    val picked = viewModel.readPicked(uris)
    // Earlier items come first, so a duplicate mobile keeps the older entry: [A:1, B:2] + [C:1]
    // gives [A, B].
    val merged = (itemsState.value.orEmpty() + picked).distinctBy { it.mobile }
    itemsState.value = merged
    // Rebuilt from the whole merged list, so earlier deselections are undone on every pick.
    selectedState.value = merged
        .filter { it.mobile !in existing }
        .map { it.mobile }
        .toSet()
    loadingState.value = false
    // Checks only this pick, so the toast shows even if the list is non-empty.
    if (picked.isEmpty()) Toasts.error("شماره موبایلی یافت نشد")
}
