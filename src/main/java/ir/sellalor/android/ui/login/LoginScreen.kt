/*
 * Renders the two-step sign-in form from LoginViewModel's state. The phone step collects a mobile
 * number and requests a code, and the code step checks it. Each input and button calls back into
 * the view model, which owns the current step, validation flags, loading, the resend countdown and
 * the message; this composable only reads that state. One slot under the form shows either an
 * error or an informational message.
 */
package ir.sellalor.android.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ir.sellalor.android.core.util.fa
import ir.sellalor.android.core.util.faNum
import ir.sellalor.android.core.util.ltr
import ir.sellalor.android.ui.common.AppButton
import ir.sellalor.android.ui.common.AppTextField
import ir.sellalor.android.ui.common.ErrorText

@Composable
fun LoginScreen() {
    // The factory runs only when no instance exists for the current ViewModelStoreOwner.
    // Recompositions and configuration changes get the same view model, so the step and the
    // entered text survive.
    val model: LoginViewModel = viewModel(factory = LoginViewModel.Factory)
    // Collection pauses while the screen is below STARTED and resumes with the latest state on
    // return.
    val ui by model.uiState.collectAsStateWithLifecycle()

    // imePadding together with verticalScroll keeps the field and button reachable above the
    // keyboard. CenterVertically inside spacedBy centres the block whenever it is shorter than the
    // screen.
    Column(
        Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("ورود به حساب", style = MaterialTheme.typography.headlineSmall)
        when (ui.step) {
            LoginStep.Phone -> {
                Text(
                    "شماره موبایل خود را وارد کنید تا کد ورود برایتان پیامک شود.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                // The field is disabled while a request runs, so the number cannot be edited while
                // it is being sent.
                AppTextField(
                    ui.mobile, model::onMobileChange, "شماره موبایل",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    enabled = !ui.isLoading, placeholder = "09123456789", ltr = true,
                )
                // The button stays disabled until mobileValid is true, and it shows progress
                // instead of its label while isLoading is set.
                AppButton("دریافت کد", model::submitMobile, Modifier.fillMaxWidth(), enabled = ui.mobileValid, loading = ui.isLoading)
            }
            LoginStep.Code -> {
                Text(
                    "کد ارسال‌شده به ${ltr(ui.mobile.fa())} را وارد کنید.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                // NumberPassword brings up a digit keyboard and masks the typed code.
                AppTextField(
                    ui.code, model::onCodeChange, "کد ورود",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    enabled = !ui.isLoading, ltr = true,
                )
                AppButton("ورود", model::submitCode, Modifier.fillMaxWidth(), enabled = ui.codeValid, loading = ui.isLoading)
                // While the countdown is above zero only the remaining seconds are shown. At zero
                // a resend button appears, and it calls submitMobile, the same call that sent the
                // first code.
                if (ui.resendSeconds > 0) {
                    Text(
                        "ارسال دوباره‌ی کد تا ${faNum(ui.resendSeconds)} ثانیه‌ی دیگر",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    TextButton(onClick = model::submitMobile, enabled = !ui.isLoading) { Text("ارسال دوباره‌ی کد") }
                }
                // editMobile goes back to the phone step. The label comes from
                // LoginScreenSingletons, so the same lambda instance is reused.
                TextButton(onClick = model::editMobile, enabled = !ui.isLoading, content = LoginScreenSingletons.editMobileText)
            }
        }
        // The same slot carries the server's message: red for a failure, plain for information.
        if (ui.isError) {
            ErrorText(ui.errorMessage)
        } else {
            // let skips the Text when there is no message, so an empty state takes no space.
            ui.errorMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary) }
        }
    }
}
