/*
 * Holds fixed pieces of contacts-screen UI as composable lambdas stored in object fields, so each
 * is created once and the same instance is passed on every recomposition. The pieces come in sets:
 * title, body, confirm label and cancel label for the single delete, the phone-contacts
 * replacement and the bulk delete, plus two menu rows with the same layout for importing from the
 * phone and replacing phone contacts. Lambdas with a RowScope receiver match the content slot of
 * Material buttons, and the LazyItemScope one fits a lazy list item.
 */
package ir.sellalor.android.ui.contacts

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the contacts screen.
object ContactsScreenSingletons {

    /**
     * The content description gives the icon-only add action a label that screen readers can
     * announce.
     */
    internal val addContactIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Add, "مخاطب جدید")
    }

    /**
     * Menu entry for importing a contact from the device. The primary tint on its icon and title
     * marks it as the non-destructive choice.
     */
    internal val importFromPhoneMenuItem: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null content description makes screen readers skip this icon; the text beside it
            // carries the meaning.
            Icon(Icons.Default.Person, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(10.dp))
            // Weight 1 gives the text column whatever width is left after the 20dp icon and 10dp
            // spacer, so long labels wrap rather than overflow the row.
            Column(Modifier.weight(1.0f)) {
                // The title in labelLarge and the grey labelSmall subtitle below it set up the
                // same two-level hierarchy used by the replacement entry.
                Text("افزودن از گوشی", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                Text("انتخاب مخاطب از دفترچه‌ی گوشی (فقط شماره موبایل)", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
        }
    }

    /**
     * Uses the same 14/12dp padding, 20dp icon and 10dp gap as the import entry, so the two rows
     * line up when shown together in one menu.
     */
    internal val replacePhoneContactsMenuItem: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Error tint on both icon and title sets this destructive entry apart from the
            // primary-coloured add entry with the same layout.
            Icon(Icons.Default.Warning, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.error)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1.0f)) {
                Text("جایگزینی مخاطبین گوشی", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelLarge)
                // The subtitle states the consequence of the action. It uses the same grey as the
                // import subtitle, so only the title and icon carry the error colour.
                Text("همه‌ی مخاطبین گوشی پاک و مخاطبین کسب‌وکار ذخیره می‌شود", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
        }
    }

    /**
     * Emitted as a list item, so the 80dp gap scrolls with the content and the last entries can be
     * scrolled up off the bottom edge.
     */
    internal val listBottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(80.dp))
    }

    /**
     * Title of the single-contact delete confirmation. It is paired with deleteOneConfirmText and
     * deleteOneCancelText.
     */
    internal val deleteOneTitle: @Composable () -> Unit = {
        Text("حذف مخاطب؟")
    }

    /**
     * The error colour marks the confirm action as destructive. The RowScope receiver lets this
     * lambda be passed directly as button content.
     */
    internal val deleteOneConfirmText: @Composable RowScope.() -> Unit = {
        Text("حذف", color = MaterialTheme.colorScheme.error)
    }

    internal val deleteOneCancelText: @Composable RowScope.() -> Unit = {
        Text("انصراف")
    }

    /**
     * Title of the dialog that asks before replacing the phone's contacts with the business
     * contacts.
     */
    internal val syncTitle: @Composable () -> Unit = {
        Text("جایگزینی مخاطبین گوشی؟")
    }

    /**
     * The confirm label is error-coloured and the cancel label plain, the same pairing used by the
     * other delete dialog.
     */
    internal val syncConfirmButtonText: @Composable RowScope.() -> Unit = {
        Text("حذف و جایگزینی", color = MaterialTheme.colorScheme.error)
    }

    internal val syncCancelText: @Composable RowScope.() -> Unit = {
        Text("انصراف")
    }

    /**
     * Body of the bulk delete dialog. It has no receiver because it fills a plain text slot rather
     * than a button's row.
     */
    internal val deleteSelectedText: @Composable () -> Unit = {
        Text("مخاطبین انتخاب‌شده از دفترچه‌ی کسب‌وکار حذف می‌شوند.")
    }

    internal val deleteSelectedConfirmText: @Composable RowScope.() -> Unit = {
        Text("حذف", color = MaterialTheme.colorScheme.error)
    }

    internal val deleteSelectedCancelText: @Composable RowScope.() -> Unit = {
        Text("انصراف")
    }

    /**
     * Icon-only content, so the description is the only label a screen reader can announce.
     */
    internal val exitSelectionIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "بستن انتخاب", Modifier.size(20.dp))
    }

    /**
     * Label of the select-all action shown while selection mode is on.
     */
    internal val selectAllText: @Composable RowScope.() -> Unit = {
        Text("همه")
    }

    /**
     * Full-opacity 20dp version of the delete icon, unlike the dimmer 18dp deleteRowIcon.
     */
    internal val deleteSelectedIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, "حذف", Modifier.size(20.dp), tint = MaterialTheme.colorScheme.error)
    }

    /**
     * A smaller, 60% alpha variant of the 20dp delete icon, for a less prominent spot.
     */
    internal val deleteRowIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, "حذف", Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error.copy(alpha = 0.6f))
    }
}
