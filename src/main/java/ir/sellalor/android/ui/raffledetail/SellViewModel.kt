/*
 * Runs a seller's sale of raffle codes as one observable state machine. The state is a single
 * SellUiState held in a StateFlow, and every handler changes it through update. Form handlers
 * normalise the buyer's mobile and name and run a debounced contact search. submit validates the
 * form and reserves codes, which switches the stage to Preview and starts a wall-clock countdown.
 * Preview edits (regenerate, add, remove) replace the reservation with the server's fresh copy.
 * The sale then ends in one of three ways: confirm, an explicit cancel (backToForm, cancelOnClose,
 * onCleared), or expiry of the countdown.
 */
package ir.sellalor.android.ui.raffledetail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.sellalor.android.core.util.extractIranMobile
import ir.sellalor.android.core.util.faNum
import ir.sellalor.android.core.util.localMobile
import ir.sellalor.android.core.util.mobileSearchNeedle
import ir.sellalor.android.core.util.toEnDigits
import ir.sellalor.android.data.model.Buyer
import ir.sellalor.android.data.model.Raffle
import ir.sellalor.android.data.model.SellResult
import ir.sellalor.android.data.raffle.RaffleApi
import ir.sellalor.android.ui.common.Toasts
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Multi-step sell flow:
 *  1. Form — buyer info + qty (+ optional manual code picker). Continuing
 *     here reserves the codes and starts a countdown to the reservation's
 *     deadline.
 *  2. Preview — the reserved code numbers are shown alongside the deadline.
 *     The seller can fine-tune the picks (add / remove / regenerate) or go
 *     back to the form, which cancels the reservation. Confirm finalises
 *     the sale.
 *
 * Abandoning the modal while in Preview stage cancels the reservation
 * via [cancelOnClose] so the codes are released right away.
 */
class SellViewModel(
    private val api: RaffleApi,
    val raffle: Raffle,
    initialQty: Int = 0,
) : ViewModel() {
    /**
     * qty is held as text because it comes straight from an input field; this value is used both
     * for the first state and by reset, so a caller-supplied quantity survives a reset.
     */
    private val defaultQty = if (initialQty > 0) initialQty.toString() else "1"
    private val _ui = MutableStateFlow(SellUiState(qty = defaultQty))
    val ui: StateFlow<SellUiState> = _ui.asStateFlow()

    /**
     * Held so that each new countdown or search cancels the previous one, leaving at most one of
     * each running.
     */
    private var countdownJob: Job? = null
    private var searchJob: Job? = null

    /**
     * MutableStateFlow.update retries on a concurrent change, so block should stay free of side
     * effects and may run more than once.
     */
    fun update(block: (SellUiState) -> SellUiState) {
        _ui.update(block)
    }

    // ─── Form input handlers ─────────────────────────────────────────────

    fun onMobileChange(v: String) {
        val normalized = toEnDigits(v)
        // Any non-digit character, such as a plus sign or a space, marks pasted international
        // input and sends it through extractIranMobile.
        val hasIntl = normalized.any { !it.isDigit() }
        val extracted = if (hasIntl) extractIranMobile(normalized) else null
        // If extraction fails, only the digits are kept, capped at 11, and the warning is raised.
        val clean = if (hasIntl) extracted ?: normalized.filter { it.isDigit() }.take(11) else normalized.take(11)
        // For plain digit input, 11 digits not starting with 09 warn, and so do 10 digits starting
        // with 09 or 9. For example, 0912345678 warns because it looks one digit short, while a
        // bare 4-digit tail such as 4567 does not.
        val invalid = if (!hasIntl) {
            when (clean.length) {
                11 -> !clean.startsWith("09")
                10 -> clean.startsWith("09") || clean.startsWith("9")
                else -> false
            }
        } else extracted == null
        update {
            var next = it.copy(mobile = clean, mobileWarn = invalid)
            // A complete number proposes its last four digits as the default names. For example,
            // 09121234567 gives 4567, unless the user has typed a name.
            if (clean.length == 11) {
                val suggested = clean.takeLast(4)
                if (!next.nameTouched) next = next.copy(name = suggested)
                if (!next.displayNameTouched) next = next.copy(displayName = suggested)
            }
            next
        }
        // Four digits are enough to search by number tail; fewer close the suggestion list.
        if (clean.length >= 4) searchContacts(clean) else clearSuggestions()
    }

    fun onMobileBlur() {
        update { s ->
            if (s.mobile.length in 4..10) {
                var next = s
                if (!next.nameTouched) next = next.copy(name = next.mobile)
                if (!next.displayNameTouched) next = next.copy(displayName = next.mobile)
                next
            } else s
        }
    }

    fun onNameChange(v: String) {
        update {
            // The display name mirrors the name until the user edits it directly.
            it.copy(
                name = v,
                displayName = if (it.displayNameTouched) it.displayName else v,
                nameTouched = true,
            )
        }
        // The threshold is checked on the trimmed text, but the untrimmed text is searched.
        if (v.trim().length >= 2) searchContacts(v) else clearSuggestions()
    }

    /**
     * Unlike dismissSuggestions, this also clears the match needle and the empty-result flag, so
     * stale highlighting is not shown.
     */
    private fun clearSuggestions() {
        searchJob?.cancel()
        update {
            it.copy(
                suggestNeedle = "",
                suggestOpen = false,
                searching = false,
                searchedEmpty = false,
            )
        }
    }

    fun dismissSuggestions() {
        searchJob?.cancel()
        update {
            it.copy(
                suggestOpen = false,
                searching = false,
            )
        }
    }

    fun onDisplayNameChange(v: String) {
        update { it.copy(displayName = v, displayNameTouched = true) }
    }

    fun clearName() {
        update { it.copy(name = "", nameTouched = false) }
    }

    fun clearDisplayName() {
        update { it.copy(displayName = "", displayNameTouched = false) }
    }

    private fun searchContacts(term: String) {
        searchJob?.cancel()
        // Cancelling the previous job while it waits in delay drops that request, so typing
        // debounces searches to one per 300 ms pause.
        searchJob = viewModelScope.launch {
            update { it.copy(suggestOpen = true, searching = true) }
            delay(300)
            val list = api.searchBuyers(toEnDigits(term))
            // When a full mobile number is typed, auto-select the contact
            // whose number equals it; a search run from the name field never does.
            val current = _ui.value
            // The auto-pick runs only when the search came from the mobile field and the number is
            // complete, 09 plus nine digits. The stored number's +98 prefix is mapped to 0 for the
            // comparison; for example, +989121234567 matches 09121234567.
            val auto = if (term == current.mobile && current.mobile.matches(Regex("^09\\d{9}$"))) {
                list.firstOrNull { (it.mobile ?: "").replace(Regex("^\\+98"), "0") == current.mobile }
            } else null
            if (auto != null) {
                update { it.copy(suggestOpen = false, searching = false, searchedEmpty = false) }
                pickContact(auto)
            } else {
                val needle = mobileSearchNeedle(term)
                // sortedBy is stable, so within each rank the server's order is kept. Numbers that
                // end with the needle come first, then numbers that contain it, then the rest.
                val sorted = if (needle.isEmpty()) list else list.sortedBy { b ->
                    val ml = localMobile(b.mobile)
                    when {
                        ml.endsWith(needle) -> 0
                        ml.contains(needle) -> 1
                        else -> 2
                    }
                }
                update {
                    it.copy(
                        suggestions = sorted,
                        suggestNeedle = needle,
                        suggestOpen = true,
                        searching = false,
                        searchedEmpty = list.isEmpty(),
                    )
                }
            }
        }
    }

    /**
     * Sets nameTouched but not displayNameTouched, so later name edits still update the display
     * name.
     */
    fun pickContact(b: Buyer) {
        update {
            it.copy(
                mobile = (b.mobile ?: "").replace(Regex("^\\+98"), "0"),
                mobileWarn = false,
                name = b.name ?: "",
                displayName = if (it.displayNameTouched) it.displayName else (b.lastDisplayName ?: b.name ?: ""),
                nameTouched = true,
                suggestOpen = false,
            )
        }
    }

    fun toggleManual() {
        val nowManual = !_ui.value.manual
        // Switching mode in either direction discards manual picks. The code map is loaded only
        // when manual mode is turned on.
        update { it.copy(manual = nowManual, picked = emptySet()) }
        if (nowManual) loadCodeMap()
    }

    private fun loadCodeMap() {
        viewModelScope.launch {
            val pageSize = 200
            val map = mutableMapOf<Int, String>()
            var page = 1
            while (true) {
                val res = api.codes(raffle.id, page, pageSize)
                if (res.items.isEmpty()) break
                res.items.forEach { map[it.number] = it.status.name.lowercase() }
                // Stop after the last page implied by the total count.
                if (page >= (res.totalCount + pageSize - 1) / pageSize) break
                page++
            }
            // The map is published once, after all pages are loaded, so the picker never shows a
            // partial map.
            update { it.copy(codeMap = map) }
        }
    }

    fun togglePick(n: Int) {
        val s = _ui.value
        // Removing a pick is always allowed. Adding one is capped at the current quantity, and an
        // unparsable quantity counts as 0, which refuses every pick.
        if (s.picked.contains(n)) {
            update { it.copy(picked = it.picked - n) }
        } else {
            val want = toEnDigits(s.qty).toIntOrNull() ?: 0
            if (s.picked.size >= want) {
                Toasts.error("حداکثر ${faNum(want)} کد — برای انتخاب کد جدید ابتدا یکی را بردارید")
                return
            }
            update { it.copy(picked = it.picked + n) }
        }
    }

    // ─── Reserve → Preview → Confirm ─────────────────────────────────────

    fun submit() {
        val s = _ui.value
        val qty = toEnDigits(s.qty).toIntOrNull() ?: 0
        // A blank name falls back to a partial mobile (fewer than 11 digits). For example, mobile
        // 4567 with no name reserves under the name 4567, while a full number with a blank name
        // fails the next check.
        val nm = s.name.trim().ifBlank { if (s.mobile.length < 11) s.mobile else "" }

        // The checks run in order and only the first failure is shown.
        if (s.mobile.length < 4) {
            update {
                it.copy(
                    error = "موبایل معتبر یا حداقل ۴ رقم آخر آن را وارد کنید",
                )
            }
            return
        }
        if (nm.isBlank()) {
            update { it.copy(error = "نام خریدار الزامی است") }
            return
        }
        if (qty < 1) {
            update { it.copy(error = "تعداد نامعتبر است") }
            return
        }
        // Auto-assign path: pre-validate the composition client-side so the
        // operator gets a clear inline error before the request is sent.
        if (!s.manual) {
            s.composition?.let { comp ->
                if (!comp.isValid(qty)) {
                    update { it.copy(error = "مجموع سهمیه\u200cها بیشتر از تعداد خرید است؛ ترکیب یا تعداد را اصلاح کنید") }
                    return
                }
            }
        }
        // This compares against the remaining count in the raffle object this view model was
        // created with, not a fresh count.
        if (qty > raffle.remainingCount) {
            update { it.copy(error = "تنها ${faNum(raffle.remainingCount)} کد آزاد باقی مانده است") }
            return
        }
        if (s.manual && s.picked.size < qty) {
            update {
                it.copy(
                    error = "${faNum(s.picked.size)} کد انتخاب شده؛ ${faNum(qty - s.picked.size)} کد دیگر انتخاب کنید",
                )
            }
            return
        }
        update { it.copy(busy = true, error = null) }
        // The request uses the snapshot s taken at submit, so edits made while busy do not reach
        // it.
        viewModelScope.launch {
            // Explicit numbers are only sent in manual mode; balanced mix and
            // composition only apply to auto-assign.
            val explicitNums = if (!s.manual) null else s.picked.sorted().take(qty)
            val (err, reservation) = api.reserveCodes(
                raffleId = raffle.id,
                mobile = s.mobile,
                name = nm,
                displayName = s.displayName.trim().takeIf { it.isNotEmpty() },
                quantity = qty,
                description = s.desc.trim().takeIf { it.isNotEmpty() },
                codeNumbers = explicitNums,
                balanced = if (s.manual) false else s.balanced,
                composition = if (s.manual) null else s.composition,
            )
            if (reservation != null) {
                update {
                    it.copy(
                        busy = false,
                        stage = SellStage.Preview,
                        reservation = reservation,
                        secondsLeft = (expiresAtEpoch(reservation.expiresAt) - Instant.now().epochSecond).toInt().coerceAtLeast(0),
                        error = null,
                    )
                }
                startCountdown()
            } else {
                update { it.copy(busy = false, error = err.message) }
            }
        }
    }

    private fun startCountdown() {
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            while (true) {
                delay(1_000)
                val reservation = _ui.value.reservation ?: return@launch
                // Each tick recomputes from the wall clock instead of decrementing, so a late tick
                // does not drift. The loop stops quietly once the reservation is gone.
                val left = (expiresAtEpoch(reservation.expiresAt) - Instant.now().epochSecond).toInt().coerceAtLeast(0)
                update { it.copy(secondsLeft = left) }
                // On expiry the stage returns to Form. No cancel call is made from this path.
                if (left == 0) {
                    Toasts.error("مهلت رزرو به پایان رسید؛ کدها آزاد شدند")
                    update {
                        it.copy(
                            stage = SellStage.Form,
                            reservation = null,
                        )
                    }
                    return@launch
                }
            }
        }
    }

    fun backToForm() {
        countdownJob?.cancel()
        // The reservation is read before the state is cleared, so its id is still available for
        // the cancel request. The request's result is not checked.
        val r = _ui.value.reservation
        update {
            it.copy(
                stage = SellStage.Form,
                reservation = null,
                freeOpen = false,
            )
        }
        if (r != null) viewModelScope.launch { api.cancelReservation(r.reservationId) }
    }

    /** If the modal is closed while a reservation is still in Preview,
     *  release the codes right away. */
    fun cancelOnClose() {
        // The countdown is stopped in every stage, but the reservation is only cancelled when it
        // is being shown in Preview.
        countdownJob?.cancel()
        val s = _ui.value
        if (s.stage != SellStage.Preview) return
        val r = s.reservation ?: return
        update {
            it.copy(
                stage = SellStage.Form,
                reservation = null,
            )
        }
        viewModelScope.launch { api.cancelReservation(r.reservationId) }
    }

    fun reset() {
        countdownJob?.cancel()
        searchJob?.cancel()
        // The whole state is replaced rather than copied, dropping codeMap, suggestions and any
        // reservation reference without a server call.
        _ui.value = SellUiState(qty = defaultQty)
    }

    // ─── Editable preview ────────────────────────────────────────────────

    fun regenerate() {
        val r = _ui.value.reservation ?: return
        update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            // Uses the balanced setting current at the moment of the request.
            val balanced = _ui.value.balanced
            val (err, fresh) = api.regenerateReservation(r.reservationId, balanced)
            update { it.copy(busy = false) }
            if (fresh != null) {
                // Restart the countdown for the new deadline and refresh the
                // free list if it is open.
                update {
                    it.copy(
                        reservation = fresh,
                        secondsLeft = (expiresAtEpoch(fresh.expiresAt) - Instant.now().epochSecond).toInt().coerceAtLeast(0),
                    )
                }
                startCountdown()
                // The free list is refreshed because regeneration changes which codes are free.
                if (_ui.value.freeOpen) fetchFreeCodes()
            } else {
                update { it.copy(error = err.message) }
            }
        }
    }

    fun removeCode(number: Int) {
        val r = _ui.value.reservation ?: return
        update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            val (err, fresh) = api.removeReservedCode(r.reservationId, number)
            update { it.copy(busy = false) }
            // A success status with no reservation, or with an empty reservation, still counts as
            // removal. It then goes back to the form, which also sends a cancel for the
            // reservation.
            if (!err.isSuccess) {
                update { it.copy(error = err.message) }
                return@launch
            }
            if (fresh == null || fresh.reservedCodes.isEmpty()) {
                // No codes left — drop back to the form.
                Toasts.success("همه\u200cی کدها حذف شد؛ رزرو لغو شد")
                backToForm()
                return@launch
            }
            update { it.copy(reservation = fresh) }
            // Optimistic free-list update so the user sees it without a refetch.
            if (_ui.value.freeOpen) {
                // The removed number is put back into the free list; distinct and sorted keep the
                // list in the same form that fetchFreeCodes produces.
                update { it.copy(freeCodes = (it.freeCodes + number).distinct().sorted()) }
            }
        }
    }

    fun addCode(number: Int? = null) {
        val r = _ui.value.reservation ?: return
        update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            // A null number leaves the choice of code to the server. In that case the free list is
            // left unchanged, since the code that was added is not known here.
            val (err, fresh) = api.addReservedCode(r.reservationId, number)
            update { it.copy(busy = false) }
            if (fresh == null) {
                update { it.copy(error = err.message) }
                return@launch
            }
            // Optimistically pull the chosen number out of the free list so
            // it doesn't show as a candidate after being added.
            update {
                it.copy(
                    reservation = fresh,
                    addNumber = "",
                    freeCodes = if (number != null) it.freeCodes - number else it.freeCodes,
                )
            }
        }
    }

    /** Toggles the "pick from free pool" expander, loading the free codes
     *  when it opens. The reservation stays as it is. */
    fun toggleFreeBrowser() {
        val show = !_ui.value.freeOpen
        update { it.copy(freeOpen = show) }
        if (show) fetchFreeCodes()
    }

    /** Loads the free code numbers offered as add-code candidates. */
    fun fetchFreeCodes() {
        viewModelScope.launch {
            // Each call launches its own load, and the list is deduplicated and sorted before it
            // is published.
            update { it.copy(freeLoading = true) }
            val list = api.freeCodeNumbers(raffle.id)
            update {
                it.copy(
                    freeCodes = list.distinct().sorted(),
                    freeLoading = false,
                )
            }
        }
    }

    fun confirm(onDone: (SellResult) -> Unit) {
        val r = _ui.value.reservation ?: return
        update { it.copy(busy = true, error = null) }
        // The countdown is stopped before the request, so expiry cannot move the view back to Form
        // while confirmation is pending.
        countdownJob?.cancel()
        viewModelScope.launch {
            val (err, result) = api.confirmReservation(r.reservationId)
            update { it.copy(busy = false) }
            if (result != null) {
                Toasts.success("${faNum(result.assignedCodes.size)} کد فروخته شد")
                // The state is reset before onDone runs, so the caller sees a clean form.
                reset()
                onDone(result)
            } else {
                Toasts.error(err.message)
                // On failure, backToForm also tries to cancel the reservation, so the codes are
                // not left held.
                backToForm()
            }
        }
    }

    override fun onCleared() {
        countdownJob?.cancel()
        searchJob?.cancel()
        // If the VM is cleared while a reservation is still held, push one
        // last cancel through a throwaway scope so the codes are released.
        val s = _ui.value
        val r = s.reservation
        if (r != null) {
            // viewModelScope is cancelled once the view model is cleared, so the final cancel is
            // sent from a standalone IO scope and is not awaited.
            CoroutineScope(Dispatchers.IO).launch {
                api.cancelReservation(r.reservationId)
            }
        }
        super.onCleared()
    }
}

/**
 * Epoch seconds of an ISO-8601 deadline; without an offset the time is read in the phone's zone.
 * A missing or unreadable value gives 0, i.e. already expired.
 */
internal fun expiresAtEpoch(expiresAt: String?): Long {
    if (expiresAt.isNullOrBlank()) return 0L
    // A value with an offset or Z parses on the first attempt. A 0 result makes submit compute
    // secondsLeft as 0, and the countdown then returns to Form after its first one-second tick.
    return runCatching { OffsetDateTime.parse(expiresAt).toEpochSecond() }
        .recoverCatching { LocalDateTime.parse(expiresAt).atZone(ZoneId.systemDefault()).toEpochSecond() }
        .getOrDefault(0L)
}
