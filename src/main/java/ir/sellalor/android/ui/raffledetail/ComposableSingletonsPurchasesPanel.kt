/*
 * Holds composable lambdas for the raffle-detail purchases panel: icons, a list spacer, and button
 * and dialog labels. Each is built once when the object initializes, so callers that reference
 * these fields get the same lambda instance on every recomposition. @JvmField exposes each one as
 * a plain field without a getter.
 */
package ir.sellalor.android.ui.raffledetail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Eco
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A Kotlin object, so a single shared instance holds every field.
 */
object ComposableSingletonsPurchasesPanel {

    /**
     * Search icon without a content description.
     */
    @JvmField
    val SearchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, null)
    }

    /**
     * Bottom spacer item for the purchases list.
     */
    @JvmField
    val SpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(72.dp))
    }

    /**
     * Content of the cancel-invoice button: error-colored text followed by a small icon.
     */
    @JvmField
    val EcoButtonContent: @Composable RowScope.() -> Unit = {
        Text("ابطال فاکتور", color = MaterialTheme.colorScheme.error)
        Spacer(Modifier.width(4.dp))
        Icon(Icons.Default.Eco, "برگ اصلاح", Modifier.height(15.dp), MaterialTheme.colorScheme.error)
    }

    /**
     * Has no receiver scope, so it fits slots typed as plain composable lambdas, unlike the
     * RowScope contents below.
     */
    @JvmField
    val CancelInvoiceQuestion: @Composable () -> Unit = {
        Text("ابطال این فاکتور؟")
    }

    /**
     * Renders the same label as CancelTextButton; both are RowScope content.
     */
    @JvmField
    val CancelText: @Composable RowScope.() -> Unit = {
        Text("انصراف")
    }

    /**
     * Uses the error color, as EcoButtonContent does.
     */
    @JvmField
    val CoinChargeConfirmText: @Composable RowScope.() -> Unit = {
        Text("کسر از سکه", color = MaterialTheme.colorScheme.error)
    }

    @JvmField
    val CancelTextButton: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        Text("انصراف")
    }

    /**
     * Has no receiver, like CancelInvoiceQuestion.
     */
    @JvmField
    val ConfirmationQuestion: @Composable () -> Unit = {
        Text("برگ اصلاح تمام شده - کسر از سکه؟")
    }

    /**
     * Height is 18.dp, the same as EditIcon and ReceiptIcon, and the tint is the error color. The
     * description string gives screen readers a label.
     */
    @JvmField
    val DeleteIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, "ابطال فاکتور و آزادسازی کدها", Modifier.height(18.dp),
            MaterialTheme.colorScheme.error)
    }

    /**
     * Passes no tint, so Icon's default tint applies.
     */
    @JvmField
    val EditIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Edit, "ویرایش مخاطب", Modifier.height(18.dp))
    }

    /**
     * Tinted with the theme's primary color.
     */
    @JvmField
    val ReceiptIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Receipt, "فاکتور", Modifier.height(18.dp),
            MaterialTheme.colorScheme.primary)
    }
}
