/*
 * Holds the contacts screen state in one StateFlow of ContactsUiState, changed only through
 * copy-based updates. The contact list is fetched from ContactApi when the view model is created
 * and again after each successful add, edit, delete or fully successful import. Search results are
 * not stored but computed on demand from the current state, and selection is a set of contact ids
 * alongside a mode flag. Device contacts are read by suspend functions the caller runs first, then
 * passed to importContacts, while syncToDevice writes the loaded list out to the phone.
 */
package ir.sellalor.android.ui.contacts

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.sellalor.android.core.contacts.DeviceContact
import ir.sellalor.android.core.contacts.DeviceContacts
import ir.sellalor.android.core.contacts.normalizeIranianMobile
import ir.sellalor.android.core.network.ApiResult
import ir.sellalor.android.core.util.localMobile
import ir.sellalor.android.core.util.mobileSearchNeedle
import ir.sellalor.android.data.contact.ContactApi
import ir.sellalor.android.data.model.Contact
import ir.sellalor.android.ui.common.Toasts
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ContactsViewModel(app: Application) : AndroidViewModel(app) {
    private val _ui = MutableStateFlow(ContactsUiState())
    val ui: StateFlow<ContactsUiState> = _ui.asStateFlow()

    init { load() }

    fun load() {
        viewModelScope.launch {
            // The loading flag is raised before the fetch and cleared in the same update that
            // stores the result, so the UI never sees the new list while still loading.
            _ui.update { it.copy(loading = true) }
            val list = ContactApi.contacts()
            _ui.update { it.copy(contacts = list, loading = false) }
        }
    }

    fun setSearch(v: String) = _ui.update { it.copy(search = v) }

    /**
     * Reads the state at call time, so callers must call it again after the contacts or the search
     * text change. Names match as case-insensitive substrings, and numbers match through the
     * needle against each contact's local mobile form. An empty needle leaves the name match as
     * the only test.
     */
    fun filtered(): List<Contact> {
        val state = _ui.value
        val s = state.search.trim()
        if (s.isEmpty()) return state.contacts
        val needle = mobileSearchNeedle(s)
        return state.contacts.filter {
            it.name.contains(s, ignoreCase = true) ||
                (needle.isNotEmpty() && it.mobile.localMobile().contains(needle))
        }
    }

    // ── multi-select ──────────────────────────────────────────────────────
    /** Enters selection mode with [id] pre-selected. */
    fun enterSelection(id: Long) = _ui.update {
        it.copy(selectionMode = true, selected = setOf(id))
    }

    fun exitSelection() = _ui.update { it.copy(selectionMode = false, selected = emptySet()) }

    /**
     * For example, with {3, 5} selected, toggling 5 gives {3} and toggling 7 gives {3, 5, 7}.
     * Selection mode stays on even when the set becomes empty.
     */
    fun toggleSelect(id: Long) = _ui.update {
        val cur = it.selected
        it.copy(selected = if (id in cur) cur - id else cur + id)
    }

    fun selectAllVisible() = _ui.update {
        // Replaces the whole selection rather than adding to it, so hidden contacts that were
        // selected before are dropped.
        it.copy(selected = filtered().map { c -> c.id }.toSet())
    }

    /**
     * On success it shows okMsg and reloads the list. On failure it shows the server's message,
     * and no state flag is changed.
     */
    private fun runAction(okMsg: String, call: suspend () -> ApiResult) {
        viewModelScope.launch {
            val r = call()
            if (r.isSuccess) { Toasts.success(okMsg); load() } else Toasts.error(r.message)
        }
    }

    fun deleteOne(id: Long) = runAction("مخاطب حذف شد") { ContactApi.delete(id) }

    /** Bulk-delete the current selection, then exit selection mode. */
    fun deleteSelected() {
        // The ids are captured before launching, so selection changes made during the request do
        // not affect it.
        val ids = _ui.value.selected.toList()
        if (ids.isEmpty()) return
        viewModelScope.launch {
            _ui.update { it.copy(deleting = true) }
            val r = ContactApi.deleteBatch(ids)
            // Selection is cleared whatever the result, so a failed batch delete has to be
            // selected again.
            _ui.update { it.copy(deleting = false, selectionMode = false, selected = emptySet()) }
            if (r.isSuccess) {
                // A non-blank server message takes priority over the default text.
                Toasts.success(r.message?.takeIf { it.isNotBlank() } ?: "مخاطبین حذف شدند")
                load()
            } else Toasts.error(r.message)
        }
    }

    fun add(name: String, mobile: String, onDone: () -> Unit) {
        viewModelScope.launch {
            val r = ContactApi.add(name.trim(), mobile.trim())
            // onDone runs only on success, before the reload starts.
            if (r.isSuccess) { Toasts.success("مخاطب اضافه شد"); onDone(); load() } else Toasts.error(r.message)
        }
    }

    fun edit(id: Long, name: String, mobile: String, onDone: () -> Unit) {
        viewModelScope.launch {
            val r = ContactApi.update(id, name.trim(), mobile.trim())
            if (r.isSuccess) { Toasts.success("مخاطب ویرایش شد"); onDone(); load() } else Toasts.error(r.message)
        }
    }

    // ───────────────────────────── import ────────────────────────────────
    /** Resolve a built-in device source. */
    suspend fun readDevice(source: ImportSource): List<DeviceContact> {
        val cr = getApplication<Application>().contentResolver
        return when (source) {
            ImportSource.PhoneContacts -> DeviceContacts.phoneContacts(cr)
            ImportSource.CallLog -> DeviceContacts.callLog(cr)
        }
    }

    /** Parse contacts from the picked document URIs. */
    @Suppress("NewApi")
    suspend fun readPicked(uris: List<Uri>): List<DeviceContact> {
        val cr = getApplication<Application>().contentResolver
        return DeviceContacts.pickedContacts(cr, uris)
    }

    /** Bulk-import device contacts to the server (chunked) + refresh the list. */
    fun importContacts(items: List<DeviceContact>, mode: ContactNameMode, onDone: () -> Unit) {
        if (items.isEmpty()) return
        viewModelScope.launch {
            _ui.update { it.copy(importing = true) }
            var added = 0; var skipped = 0; var invalid = 0; var failures = 0
            // Items are sent in chunks of 400. For example, 1000 items become three calls of 400,
            // 400 and 200. A failed chunk shows its own error and the loop carries on.
            for (chunk in items.chunked(400)) {
                val (r, res) = ContactApi.import(chunk.map { it.name to it.mobile }, mode.wire)
                if (r.isSuccess && res != null) {
                    added += res.added; skipped += res.skipped; invalid += res.invalid
                } else {
                    failures++; Toasts.error(r.message)
                }
            }
            _ui.update { it.copy(importing = false) }
            // A single failed chunk suppresses the summary, onDone and the reload, even though
            // earlier chunks may already be saved on the server.
            if (failures == 0) {
                val msg = buildString {
                    append("$added مخاطب اضافه شد")
                    if (skipped > 0) append(" • $skipped تکراری")
                    if (invalid > 0) append(" • $invalid نامعتبر")
                }
                Toasts.success(msg)
                onDone()
                load()
            }
        }
    }

    // ────────────────────────────── sync ─────────────────────────────────
    /** App → device: write the loaded contacts to the phone's contacts. */
    fun syncToDevice() {
        // Snapshot of the loaded list taken when the call is made. Contacts loaded later are not
        // written.
        val contacts = _ui.value.contacts
        viewModelScope.launch {
            _ui.update { it.copy(syncing = true) }
            try {
                val cr = getApplication<Application>().contentResolver
                // Numbers are written in their local mobile form, not as the server stores them.
                val items = contacts.map { DeviceContact(it.name, it.mobile.localMobile()) }
                val written = DeviceContacts.replaceAllWith(cr, items)
                Toasts.success("$written مخاطب در گوشی ذخیره شد")
            } catch (e: Exception) {
                Toasts.error("ذخیره در گوشی انجام نشد")
            }
            _ui.update { it.copy(syncing = false) }
        }
    }

    companion object {
        /** True if [v] normalizes to an Iranian mobile number. */
        fun isValidMobileInput(v: String): Boolean = normalizeIranianMobile(v) != null
    }
}
