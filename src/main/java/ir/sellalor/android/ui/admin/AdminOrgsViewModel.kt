/*
 * Holds the admin organizations screen state in a StateFlow, filling it from the API when created
 * and again after each successful activation toggle.
 */
package ir.sellalor.android.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.sellalor.android.data.admin.AdminApi
import ir.sellalor.android.data.model.Organization
import ir.sellalor.android.ui.common.Toasts
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AdminOrgsViewModel(private val api: AdminApi) : ViewModel() {
    private val _ui = MutableStateFlow(AdminOrgsUiState())
    val ui: StateFlow<AdminOrgsUiState> = _ui.asStateFlow()

    init { load() }

    /**
     * Fetches organizations and then plans one after the other, and clears the loading flag only
     * once both have returned.
     */
    fun load() {
        viewModelScope.launch {
            _ui.update { it.copy(loading = true) }
            val orgs = api.organizations()
            val plans = api.plans()
            _ui.update { it.copy(loading = false, orgs = orgs, plans = plans) }
        }
    }

    /**
     * Lets the screen change any part of the state through the same flow.
     */
    fun update(block: (AdminOrgsUiState) -> AdminOrgsUiState) = _ui.update(block)

    fun toggle(o: Organization) {
        viewModelScope.launch {
            // Requests the opposite of the current isActive value, then reloads the whole list on
            // success instead of editing it locally.
            val r = api.setOrgActive(o.id, !o.isActive)
            if (r.isSuccess) { Toasts.success(if (!o.isActive) "فعال شد" else "غیرفعال شد"); load() }
            else Toasts.error(r.message)
        }
    }
}
