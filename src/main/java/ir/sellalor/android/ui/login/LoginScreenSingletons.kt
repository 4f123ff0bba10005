/*
 * Keeps the login screen's fixed edit-number button label as a single composable lambda in an
 * object, reused on every recomposition.
 */
package ir.sellalor.android.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object LoginScreenSingletons {
    /**
     * One shared row-content lambda rendering a fixed label, created once per process.
     */
    internal val editMobileText: @Composable RowScope.() -> Unit = {
        Text(text = "ویرایش شماره")
    }
}
