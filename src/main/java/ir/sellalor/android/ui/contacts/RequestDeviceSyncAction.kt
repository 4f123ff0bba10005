/*
 * Wraps requestDeviceSync as a no-argument callback, holding the view model, permission launcher
 * and context it passes on.
 */
package ir.sellalor.android.ui.contacts

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher

/** Starts a device contact sync through [requestDeviceSync]. */
class RequestDeviceSyncAction(
    private val viewModel: ContactsViewModel,
    private val syncPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // All decisions are left to requestDeviceSync; this class adds no logic.
        requestDeviceSync(viewModel, syncPermissionLauncher, context)
    }
}
