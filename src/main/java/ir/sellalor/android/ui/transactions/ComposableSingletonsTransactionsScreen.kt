/*
 * Holds fixed Compose content for the transactions screen as top-level lambda values: icons,
 * dialog titles, button labels and lazy-list rows that take no parameters. Each value is created
 * once, so every use passes the same lambda instance. The receiver type decides which slot a value
 * fits: RowScope for button content, LazyItemScope for list items, and plain () -> Unit for icon
 * and title slots.
 */
package ir.sellalor.android.ui.transactions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Each of these icons gets a content description, so accessibility services announce its action.
 */
internal val manualTxIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.Add, "افزودن دستی تراکنش")
}

internal val pasteSmsIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.ContentPaste, "درج پیامک کپی‌شده")
}

internal val backfillIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.History, "خواندن پیامک‌های قبلی")
}

/**
 * The icon and the text share one green tint, so changing the colour means editing both places.
 */
internal val listeningBanner: @Composable () -> Unit = @Composable {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null description leaves this icon out of accessibility, and the Text beside it carries
        // the message.
        Icon(
            Icons.Default.Sms,
            contentDescription = null,
            modifier = Modifier.size(13.dp),
            tint = Color(0xFF0E9F6E),
        )
        // A 6dp gap keeps the 13dp icon from touching the text.
        Spacer(Modifier.width(6.dp))
        Text(
            "بررسی خودکار پیامک بانکی فعال است — واریزها خودکار ثبت می‌شوند",
            style = MaterialTheme.typography.labelSmall, color = Color(0xFF0E9F6E),
        )
    }
}

/**
 * Same label as approveAllConfirmLabel but bold, tinted and labelMedium. The RowScope receiver lets it fill a
 * Row-based content slot such as a button's.
 */
internal val approveAllButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("تأیید همه", color = Color(0xFF047857), fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelMedium)
}

/**
 * Uses the default style, so it takes the colour the enclosing button supplies.
 */
internal val approveAllConfirmLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("تأیید همه")
}

/**
 * Same text as the other dismiss labels but kept as a separate value, so editing one leaves the
 * others unchanged.
 */
internal val approveAllDismissLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("انصراف")
}

internal val approveAllTitle: @Composable () -> Unit = @Composable {
    Text("تأیید همه‌ی تراکنش‌های در انتظار؟")
}

/**
 * A full-width row that centres a small 20dp spinner with a 2dp stroke, with 12dp of padding on
 * every side.
 */
internal val dayLoadingItem: @Composable LazyItemScope.() -> Unit = @Composable {
    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
    }
}

/**
 * Adds 12dp after the last item so the end of the list is not flush with the edge.
 */
internal val listEndSpacer: @Composable LazyItemScope.() -> Unit = @Composable {
    Spacer(Modifier.height(12.dp))
}

internal val archiveDismissLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("انصراف")
}

internal val archiveConfirmLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("انتقال به آرشیو")
}

/**
 * A separate value from the other dismiss labels even though its text is the same.
 */
internal val confirmActionDismissLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("انصراف")
}

internal val coinReopenTitle: @Composable () -> Unit = @Composable {
    Text("برگ اصلاح تمام شده - کسر از سکه؟")
}

internal val coinReopenDismissLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("انصراف")
}

/**
 * Padding comes before size, so it sits outside the 16dp icon and the tap footprint is 8 + 16 + 8
 * = 32dp on each axis.
 */
internal val deleteTxIcon: @Composable () -> Unit = @Composable {
    Icon(
        Icons.Default.Delete, "حذف",
        modifier = Modifier.padding(8.dp).size(16.dp),
        tint = MaterialTheme.colorScheme.error
    )
}

internal val restoreLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("بازیابی")
}

/**
 * The onSurfaceVariant colour and bodySmall style make this option look secondary next to the
 * default button text.
 */
internal val noCardLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
        "بدون کارت بماند",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}
