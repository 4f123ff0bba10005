/*
 * Puts the whole app behind a single version check. The result of AppVersionApi.check() is kept in
 * composition state. A forced update returns early with a full-screen install page and never
 * composes the wrapped content. Otherwise the content is drawn and, when an update is available, a
 * dialog is shown on top of it. The remembered `later` flag hides that dialog for as long as this
 * composable stays in the composition.
 */
package ir.sellalor.android.ui.common

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ir.sellalor.android.core.util.fa
import ir.sellalor.android.data.appupdate.AppVersionApi
import ir.sellalor.android.data.model.AppVersionCheck

/**
 * Checks the app version once: a forced update replaces [content] with a blocking page, an
 * optional one shows a dialog over it until "بعداً". No answer from the server shows [content].
 */
@Composable
fun AppUpdateGate(content: @Composable () -> Unit) {
    // Null means no result is available. In that case neither the forced nor the optional branch
    // fires, and only the content is shown.
    var check by remember { mutableStateOf<AppVersionCheck?>(null) }
    var later by remember { mutableStateOf(false) }
    // The Unit key makes the check run once, when the gate first enters composition, and not on
    // recomposition. Assigning `check` triggers the recomposition that applies the result.
    LaunchedEffect(Unit) { check = AppVersionApi.check() }
    val context = LocalContext.current
    // A delegated property cannot be smart-cast, so this local copy gives the branches and lambdas
    // below one stable value to read.
    val info = check
    // It does nothing when there is no downloadUrl. Otherwise it hands the link to whatever app
    // handles ACTION_VIEW.
    val download = { info?.downloadUrl?.let { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) } }
    // With both a version name and release notes, the result is the version line, a newline, then
    // the notes. With only one of them, it is that one alone. With neither, it is an empty string,
    // which hides the notes text in both branches.
    val notes = listOfNotNull(info?.latestVersionName?.let { "نسخه‌ی ${it.fa()}" }, info?.releaseNotes).joinToString("\n")

    if (info?.forceUpdate == true) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                Modifier.fillMaxSize().padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Surface(shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer, content = updateIcon)
                Text("برای ادامه، نسخه‌ی جدید برنامه را نصب کنید", style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
                if (notes.isNotEmpty()) {
                    Text(notes, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
                }
                Button(onClick = { download() }, modifier = Modifier.fillMaxWidth(), content = installUpdateText)
                // If the context is not an Activity, the safe cast yields null and the button does
                // nothing.
                TextButton(onClick = { (context as? Activity)?.finish() }, content = exitAppText)
            }
        }
        // Returning here skips content(), so the rest of the app is not composed while a forced
        // update is pending.
        return
    }
    content()
    // Every dialog path sets `later`, including download, so the dialog does not reappear after
    // the user returns from the download link.
    if (info?.updateAvailable == true && !later) {
        // The text slot is null when there are no notes, so the dialog shows no empty body.
        AlertDialog(
            onDismissRequest = { later = true },
            confirmButton = { TextButton(onClick = { later = true; download() }, content = downloadText) },
            dismissButton = { TextButton(onClick = { later = true }, content = laterText) },
            title = newVersionTitle,
            text = if (notes.isNotEmpty()) ({ Text(notes) }) else null,
        )
    }
}
