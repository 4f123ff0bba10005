package ir.sellalor.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import ir.sellalor.android.core.notify.OpenTabBus
import ir.sellalor.android.core.sms.SmsImportBus
import ir.sellalor.android.ui.theme.SellaLorTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // پیام اشتراک‌گذاری‌شده را پیش از ساختن صفحه پردازش می‌کنیم.
        handleShareIntent(intent)
        enableEdgeToEdge()
        // SellaLor.onCreate runs before any activity, so the container is already assigned
        // here.
        val repository = (application as SellaLor).container.authRepository
        setContent {
            SellaLorTheme {
                // Forces right-to-left layout whatever the device locale is.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                RootScreen(repository)
                }
            }
        }
    }

    // وقتی activity از قبل باز است، intent تازه به همین activity می‌رسد.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleShareIntent(intent)
    }

    /**
     * Nullable so a missing intent only skips both steps.
     */
    private fun handleShareIntent(intent: Intent?) {
        // ۱) کلیک روی اعلان: تب درخواستی به OpenTabBus فرستاده می‌شود.
        intent?.getStringExtra("open_tab")?.let { OpenTabBus.push(it) }

        // ۲) اشتراک‌گذاری متن؛ Single / Multiple.
        val shared = when (intent?.action) {
            Intent.ACTION_SEND ->
                intent.getStringExtra(Intent.EXTRA_TEXT)

            // Several texts are joined with a blank line between them; a missing list gives null.
            Intent.ACTION_SEND_MULTIPLE ->
                intent.getCharSequenceArrayListExtra(Intent.EXTRA_TEXT)
                    ?.joinToString("\n\n") { it.toString() }

            else -> null
        }
        // Missing or blank text is never pushed to the bus.
        if (!shared.isNullOrBlank()) SmsImportBus.push(shared)
    }
}
