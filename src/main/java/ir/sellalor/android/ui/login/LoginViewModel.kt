/*
 * Runs a two-step phone login screen: the user enters a mobile number, requests a one-time code,
 * then submits that code. Input handlers clean the typed text into one StateFlow that the UI
 * reads. Both submit methods go through updateAndSend, which marks loading, calls the repository
 * in viewModelScope and writes the result back. A successful code request also starts a countdown
 * job that lowers resendSeconds once a second.
 */
package ir.sellalor.android.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ir.sellalor.android.SellaLor
import ir.sellalor.android.core.util.toEnDigits
import ir.sellalor.android.data.auth.AuthRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class LoginViewModel(private val authRepository: AuthRepository) : ViewModel() {
        private val _uiState = MutableStateFlow(LoginUiState())
        val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

        fun onMobileChange(value: String) {
            // Non-digits are dropped after toEnDigits and the rest is capped at 11, so "0912 345
            // 67890" becomes "09123456789"; any shown error is cleared.
            val digits = toEnDigits(value).filter { it.isDigit() }
            _uiState.update { current ->
                current.copy(mobile = digits.take(11), errorMessage = null)
            }
        }

        fun onCodeChange(value: String) {
            // Same cleanup as the mobile field, capped at 6 digits.
            val digits = toEnDigits(value).filter { it.isDigit() }
            _uiState.update { current ->
                current.copy(code = digits.take(6), errorMessage = null)
            }
        }

    private fun startResendCooldown() {
        // Cancelling first stops two countdowns from writing resendSeconds at the same time.
        resendJob?.cancel()
        resendJob =
            viewModelScope.launch {
                // With 120 the field runs 120 down to 1, then is set to 0 below.
                for (s in RESEND_COOLDOWN_SECONDS downTo 1) {
                        _uiState.update { it.copy(resendSeconds = s) }
                    delay(1000)
                }
                    _uiState.update { it.copy(resendSeconds = 0) }
            }
    }

    fun editMobile() {
        // The countdown keeps running while the user edits the number.
        _uiState.update { it.copy(step = LoginStep.Phone, code = "", errorMessage = null) }
    }

    fun submitMobile() {
        _uiState.updateAndSend {
            // `it` is the state read when the request begins.
            val result = authRepository.requestOtp(it.mobile)
            if (result.isSuccess) {
                startResendCooldown()
            }
            // On failure the step stays on Phone; the message is shown for both outcomes.
            it.copy(
                step = if (result.isSuccess) LoginStep.Code else it.step,
                isLoading = false,
                errorMessage = result.message,
                isError = !result.isSuccess,
            )
        }
    }

    fun submitCode() {
        _uiState.updateAndSend {
            val result = authRepository.verifyOtp(it.mobile, it.code)
            it.copy(
                code = if (result.isSuccess) it.code else "",
                isLoading = false,
                errorMessage = result.message?.takeIf { result.isSuccess.not() },
                isError = !result.isSuccess,
            )
        }
    }

    // Marks the state as loading, then replaces it with the result of the suspending block.
    private inline fun MutableStateFlow<LoginUiState>.updateAndSend(
        crossinline block: suspend (LoginUiState) -> LoginUiState
    ) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            // The request runs once, outside update's retry loop; the countdown may have ticked
            // meanwhile, so its latest value is kept.
            val next = block(_uiState.value)
            _uiState.update { next.copy(resendSeconds = it.resendSeconds) }
        }
    }
        companion object {

            val Factory: ViewModelProvider.Factory =
                viewModelFactory {
                    initializer {
                        // Throws ClassCastException if the Application is not SellaLor.
                        val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as SellaLor
                        LoginViewModel(app.container.authRepository)
                    }
                }
            private const val RESEND_COOLDOWN_SECONDS = 120
        }

    /**
     * Holds the running countdown so a new request can cancel it.
     */
    private var resendJob: Job? = null

}
