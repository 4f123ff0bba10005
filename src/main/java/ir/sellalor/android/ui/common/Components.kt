/*
 * Shared Compose building blocks used across screens: a text field, a button, a bottom sheet,
 * empty, loading and error placeholders, segmented tabs, a call button and step icons. They fix
 * common corner radii, a 48.dp minimum button height and spacing so screens match. Values and
 * callbacks all come from the caller. The only state kept internally is the sheet and scroll state
 * that AppModalSheet remembers.
 */
package ir.sellalor.android.ui.common

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import ir.sellalor.android.core.util.telUri

/** Outlined text field, full width unless [modifier] sizes it; [ltr] for numbers, mobiles, slugs. */
@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String = "",
    modifier: Modifier = Modifier,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    singleLine: Boolean = true,
    minLines: Int = 1,
    enabled: Boolean = true,
    placeholder: String? = null,
    ltr: Boolean = false,
) {
    // fillMaxWidth is chained after the caller's modifier, so it can only fill the width those
    // earlier modifiers leave. The ltr flag changes only the text direction inside the field, not
    // the field's layout. An empty label and a null placeholder both leave their slots empty.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        textStyle = if (ltr) LocalTextStyle.current.copy(textDirection = TextDirection.Ltr) else LocalTextStyle.current,
        label = if (label.isNotEmpty()) ({ Text(label) }) else null,
        placeholder = placeholder?.let { { Text(it) } },
        keyboardOptions = keyboardOptions,
        singleLine = singleLine,
        minLines = minLines,
        shape = RoundedCornerShape(14.dp),
    )
}

/** Filled (or [outlined]) button; while [loading] it shows a spinner and takes no clicks. */
@Composable
fun AppButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    outlined: Boolean = false,
    icon: ImageVector? = null,
) {
    // Both button styles share one content lambda. While loading, the spinner takes the icon's
    // place. The spacer that follows appears whenever either one is present, giving an 8.dp gap
    // before the text.
    val content: @Composable RowScope.() -> Unit = {
        if (loading) {
            // LocalContentColor makes the spinner match the button's own text colour. Since
            // loading also disables the button, that is the disabled content colour.
            CircularProgressIndicator(Modifier.size(18.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
        } else if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        }
        if (loading || icon != null) Spacer(Modifier.width(8.dp))
        Text(text)
    }
    val shape = RoundedCornerShape(14.dp)
    if (outlined) {
        // Clicks are blocked by passing enabled = false while loading, which also switches the
        // button to its disabled colours. The heightIn minimum lets callers make the button taller
        // but not shorter than 48.dp.
        OutlinedButton(onClick, modifier.heightIn(min = 48.dp), enabled = enabled && !loading, shape = shape, content = content)
    } else {
        Button(onClick, modifier.heightIn(min = 48.dp), enabled = enabled && !loading, shape = shape, content = content)
    }
}

/** Bottom sheet with a title row and a close button; the content scrolls. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppModalSheet(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // skipPartiallyExpanded opens the sheet fully, with no half-height stop. Swipe-down, scrim
    // taps and the close button all call onClose, so the caller must remove the sheet from
    // composition there.
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // The scroll modifier sits on the whole column, so the title row scrolls away together
        // with the content.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the title all the leftover width, which pushes the close button
                // to the row's end.
                Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                IconButton(onClick = onClose, content = closeSheetIcon)
            }
            Spacer(Modifier.size(8.dp))
            content()
        }
    }
}

/**
 * A centred placeholder for empty lists: a circled icon, a title and an optional subtitle, spaced
 * 8.dp apart.
 */
@Composable
fun EmptyState(icon: ImageVector, title: String, subtitle: String? = null) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 40.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The modifier order sets the size: the background is drawn around 16.dp of padding plus a
        // 32.dp icon, giving a 64.dp circle (16 + 32 + 16).
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier
                .background(MaterialTheme.colorScheme.primaryContainer, CircleShape)
                .padding(16.dp)
                .size(32.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Text(title, style = MaterialTheme.typography.titleSmall, textAlign = TextAlign.Center)
        // Only null hides the subtitle. An empty string still emits a Text.
        if (subtitle != null) {
            Text(
                subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * A full-width centred spinner that uses the same 40.dp vertical padding as EmptyState.
 */
@Composable
fun LoadingBox() {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 40.dp),
        contentAlignment = Alignment.Center,
    ) { CircularProgressIndicator() }
}

/** Shows nothing when [text] is null. */
@Composable
fun ErrorText(text: String?) {
    // Returning early emits nothing, so a null error takes up no space in the layout.
    if (text == null) return
    Text(text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
}

/** One row of equal tabs; [items] pairs each key with its label. */
@Composable
fun <T> SegmentedTabs(items: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    // The tabs sit on a surfaceVariant track with 12.dp corners and a 4.dp inset, and each tab
    // uses 10.dp corners.
    Row(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
            .padding(4.dp),
    ) {
        // Selection is tested with ==. If `selected` matches no key, no tab is highlighted. If
        // keys are duplicated, every match is highlighted.
        items.forEach { (key, label) ->
            val on = key == selected
            // Clipping comes before background and clickable, so both the highlight and the touch
            // ripple are rounded. Padding comes after clickable, so the whole padded tab is
            // tappable.
            Text(
                label,
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (on) MaterialTheme.colorScheme.primary else Color.Transparent)
                    .clickable { onSelect(key) }
                    .padding(vertical = 8.dp),
                color = if (on) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** Opens the dialer on [mobile]; nothing is shown when it is not an Iranian mobile. */
@Composable
fun CallIconButton(mobile: String?) {
    // When telUri gives null, the function returns before reading LocalContext and emits nothing.
    val uri = telUri(mobile) ?: return
    val context = LocalContext.current
    // ACTION_DIAL opens the dialer with the number filled in but does not place the call itself.
    IconButton(
        onClick = { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(uri))) },
        modifier = Modifier.size(32.dp),
        content = callIcon,
    )
}

/**
 * An 18.dp minus icon, the same size AppButton uses for its icons. The description is passed
 * through for accessibility.
 */
@Composable
fun AppIconStepDown(contentDescription: String) {
    Icon(Icons.Default.Remove, contentDescription, Modifier.size(18.dp))
}

/**
 * The plus counterpart of AppIconStepDown, with the same 18.dp size.
 */
@Composable
fun AppIconStepUp(contentDescription: String) {
    Icon(Icons.Default.Add, contentDescription, Modifier.size(18.dp))
}
