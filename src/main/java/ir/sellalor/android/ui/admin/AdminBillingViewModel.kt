/*
 * Holds the admin billing screen's state in one StateFlow and fills it from AdminApi calls run in
 * viewModelScope coroutines. Packages load at construction, while purchases, invoices and settings
 * load the first time their tab is selected and are tracked by *Loaded flags. Each action calls
 * the API, clears the target field that prompted it, shows a toast, and on success reloads the
 * affected list. Filter setters write the organization id into state before loading, because each
 * loader reads the filter from state.
 */
package ir.sellalor.android.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.sellalor.android.data.admin.AdminApi
import ir.sellalor.android.data.model.CoinPackage
import ir.sellalor.android.data.model.CoinPurchase
import ir.sellalor.android.ui.common.Toasts
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AdminBillingViewModel(private val api: AdminApi) : ViewModel() {

    private val _ui = MutableStateFlow(AdminBillingUiState())
    val ui: StateFlow<AdminBillingUiState> = _ui.asStateFlow()

    init { loadPackages() }

    /**
     * Delegates to MutableStateFlow.update, which retries the block on contention, so copy-based
     * edits from overlapping coroutines do not overwrite each other.
     */
    fun update(block: AdminBillingUiState.() -> AdminBillingUiState) = _ui.update(block)

    fun selectTab(tab: BillingTab) {
        update { copy(tab = tab) }
        when (tab) {
            BillingTab.Packages -> if (_ui.value.packagesLoading) loadPackages()
            // Purchases, invoices and settings load only once from here; later visits show the
            // cached data until a filter change or action reloads it.
            BillingTab.Purchases -> if (!_ui.value.purchasesLoaded) loadPurchases()
            BillingTab.Invoices -> if (!_ui.value.invoicesLoaded) loadInvoices()
            BillingTab.Settings -> if (!_ui.value.settingsLoaded) loadSettings()
        }
    }

    // ───── Packages ─────
    fun loadPackages() {
        viewModelScope.launch {
            update { copy(packagesLoading = true) }
            val list = api.billingPackages()
            update { copy(packages = list, packagesLoading = false) }
        }
    }

    // ───── Purchases ─────
    fun loadPurchases() {
        viewModelScope.launch {
            update { copy(purchasesLoading = true) }
            // The filter is read from state when the coroutine runs, so a null filter requests
            // purchases without an organization.
            val list = api.purchases(_ui.value.purchaseFilterOrg)
            update { copy(purchases = list, purchasesLoading = false, purchasesLoaded = true) }
        }
    }

    /**
     * The order matters: the filter is stored before loadPurchases reads it.
     */
    fun setPurchaseFilter(orgId: Long?) { update { copy(purchaseFilterOrg = orgId) }; loadPurchases() }

    // ───── Invoices ─────
    fun loadInvoices() {
        viewModelScope.launch {
            update { copy(invoicesLoading = true) }
            val list = api.invoices(_ui.value.invoiceFilterOrg)
            update { copy(invoices = list, invoicesLoading = false, invoicesLoaded = true) }
        }
    }

    fun setInvoiceFilter(orgId: Long?) { update { copy(invoiceFilterOrg = orgId) }; loadInvoices() }

    /**
     * Sets the tab directly instead of calling selectTab, so invoices are fetched once, by
     * setInvoiceFilter with the new organization.
     */
    fun openInvoicesFor(orgId: Long) { update { copy(tab = BillingTab.Invoices) }; setInvoiceFilter(orgId) }

    // ───── Settings ─────
    fun loadSettings() {
        viewModelScope.launch {
            val s = api.billingSettings()
            update { copy(settings = s, settingsLoaded = true) }
        }
    }

    fun ensureOrgs() {
        if (_ui.value.orgsLoaded) return
        // orgsLoaded is set together with the list, so after the first successful fetch later
        // calls return immediately.
        viewModelScope.launch { val list = api.organizations(); update { copy(orgs = list, orgsLoaded = true) } }
    }

    // ───── Actions ─────
    fun togglePackage(p: CoinPackage) {
        viewModelScope.launch {
            // Sends the inverse of the current flag, e.g. isActive=true sends false; on success
            // the whole list is reloaded rather than patched.
            val res = api.setPackageActive(p.id, !p.isActive)
            if (res.isSuccess) loadPackages() else Toasts.error(res.message)
        }
    }

    fun deletePackage(p: CoinPackage) {
        viewModelScope.launch {
            // The delete target is cleared whether the call succeeded or failed.
            val res = api.deletePackage(p.id); update { copy(deletePackageTarget = null) }
            if (res.isSuccess) { Toasts.success("بسته حذف شد"); loadPackages() } else Toasts.error(res.message)
        }
    }

    fun verifyPurchase(p: CoinPurchase) {
        // verifyingId acts as a single-flight lock, so while one verification is running, calls
        // for any purchase return early.
        if (_ui.value.verifyingId != null) return
        viewModelScope.launch {
            update { copy(verifyingId = p.id) }
            val res = api.verifyPurchase(p.id)
            update { copy(verifyingId = null) }
            if (res.isSuccess) { Toasts.success(res.message ?: "پرداخت تأیید و شارژ شد"); loadPurchases() }
            else Toasts.error(res.message)
        }
    }

    fun forceConfirmPurchase() {
        // Uses the purchase stored in forceTarget by the confirmation UI; if none is set, it does
        // nothing.
        val p = _ui.value.forceTarget ?: return
        viewModelScope.launch {
            val res = api.forceConfirmPurchase(p.id)
            update { copy(forceTarget = null) }
            if (res.isSuccess) { Toasts.success(res.message ?: "شارژ انجام شد"); loadPurchases() }
            else Toasts.error(res.message)
        }
    }

    fun runInvoiceAction() {
        val a = _ui.value.invoiceAction ?: return
        viewModelScope.launch {
            // a.confirm chooses the endpoint: true confirms the invoice, false cancels it.
            val res = if (a.confirm) api.confirmInvoice(a.invoice.id) else api.cancelInvoice(a.invoice.id)
            if (res.isSuccess) {
                Toasts.success(if (a.confirm) "واریز تأیید و سکه‌ها شارژ شدند" else "فاکتور باطل شد")
                // Both branches clear invoiceAction, but only success reloads invoices.
                update { copy(invoiceAction = null) }; loadInvoices()
            } else { update { copy(invoiceAction = null) }; Toasts.error(res.message) }
        }
    }

}
