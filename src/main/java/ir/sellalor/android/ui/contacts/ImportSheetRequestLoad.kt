/*
 * Wraps the requestLoad call in a no-argument function object, so it can be passed as a callback
 * that carries its launchers, states and context.
 */
package ir.sellalor.android.ui.contacts

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Bound reference to the sheet's requestLoad action. */
internal class ImportSheetRequestLoad(
    private val pickerLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val sourceState: MutableState<ImportSource?>,
    private val context: Context,
    private val loadTriggerState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Each captured field is forwarded unchanged, so a later call reads whatever the mutable
        // states hold at that moment.
        requestLoad(
            pickerLauncher,
            permissionLauncher,
            sourceState,
            context,
            loadTriggerState,
        )
    }
}
