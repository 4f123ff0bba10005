/*
 * Keeps fixed Compose content lambdas as single object-level values, so callers pass the same
 * instances on every recomposition instead of building new lambdas. Values with a RowScope
 * receiver match the content slot of Material3 buttons, while the receiver-less ones suit title,
 * text and icon slots. Theme colors are read when a lambda runs inside composition, so they still
 * follow the current MaterialTheme.
 */
package ir.sellalor.android.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by the main screen.
 * Their content never changes, so single instances are kept here.
 */
object MainScreenSingletons {
    // Error text button
    internal val exitTextError: @Composable RowScope.() -> Unit = {
        Text("خروج", color = MaterialTheme.colorScheme.error)
    }

    // Cancel text button
    internal val cancelTextButton: @Composable RowScope.() -> Unit = {
        Text("انصراف")
    }

    // Exit icon with error color
    internal val exitIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ExitToApp, "خروج", tint = MaterialTheme.colorScheme.error.copy(alpha = 0.7f))
    }

    // Logout dialog titles and messages
    internal val logoutQuestion: @Composable () -> Unit = {
        Text("خروج از حساب؟")
    }

    /**
     * Has no receiver, so it can fill a dialog's body text slot rather than a button.
     */
    internal val logoutMessage: @Composable () -> Unit = {
        Text("از حساب کاربری خود خارج می‌شوید.")
    }

    internal val walletTitle: @Composable () -> Unit = {
        Text("کیف پول کسب‌وکار")
    }

    // Wallet text buttons
    internal val walletManageText: @Composable RowScope.() -> Unit = {
        Text("مدیریت کیف پول")
    }

    /**
     * Renders the same text as closeTextButton but is a separate instance, so the two are not
     * equal by identity.
     */
    internal val dismissTextButton: @Composable RowScope.() -> Unit = {
        Text("بستن")
    }

    internal val closeTextButton: @Composable RowScope.() -> Unit = {
        Text("بستن")
    }

    /**
     * The error color is read from the theme when this runs, not when the object is created.
     */
    internal val leaveBusinessButtonText: @Composable RowScope.() -> Unit = {
        Text("خروج از کسب‌وکار", color = MaterialTheme.colorScheme.error)
    }

    internal val logoutButtonText: @Composable RowScope.() -> Unit = {
        Text("خروج از حساب")
    }

    /**
     * Renders the same content as exitTextError, as its own instance.
     */
    internal val exitTextButtonError: @Composable RowScope.() -> Unit = {
        Text("خروج", color = MaterialTheme.colorScheme.error)
    }

    internal val cancelTextButtonSecond: @Composable RowScope.() -> Unit = {
        Text("انصراف")
    }

    internal val leaveBusinessQuestion: @Composable () -> Unit = {
        Text("خروج از کسب‌وکار؟")
    }
}
