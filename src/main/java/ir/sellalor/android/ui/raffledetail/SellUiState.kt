package ir.sellalor.android.ui.raffledetail

import ir.sellalor.android.data.model.Buyer
import ir.sellalor.android.data.model.CodeMixRequest
import ir.sellalor.android.data.model.Reservation

/** State of the sell-ticket modal. */
data class SellUiState(
    val stage: SellStage = SellStage.Form,
    val mobile: String = "",
    val mobileWarn: Boolean = false,
    val name: String = "",
    val displayName: String = "",
    val nameTouched: Boolean = false,
    val displayNameTouched: Boolean = false,
    val qty: String = "1",
    val desc: String = "",
    val manual: Boolean = false,
    val balanced: Boolean = true,
    val composition: CodeMixRequest? = null,
    val picked: Set<Int> = emptySet(),
    /** Assigned codes keyed by number. */
    val codeMap: Map<Int, String> = emptyMap(),
    val error: String? = null,
    val busy: Boolean = false,
    val suggestions: List<Buyer> = emptyList(),
    val suggestNeedle: String = "",
    val suggestOpen: Boolean = false,
    val searching: Boolean = false,
    val searchedEmpty: Boolean = false,
    val reservation: Reservation? = null,
    val secondsLeft: Int = 0,
    val addNumber: String = "",
    val freeOpen: Boolean = false,
    val freeCodes: List<Int> = emptyList(),
    val freeLoading: Boolean = false,
)
