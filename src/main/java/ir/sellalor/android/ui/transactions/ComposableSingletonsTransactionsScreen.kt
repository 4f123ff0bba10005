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
 * The string is the accessibility label, since the icon has no visible text.
 */
internal val `lambda-1`: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.Add, "افزودن دستی تراکنش")
}

internal val `lambda-2`: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.ContentPaste, "درج پیامک کپی‌شده")
}

internal val `lambda-3`: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.History, "خواندن پیامک‌های قبلی")
}

internal val `lambda-4`: @Composable () -> Unit = @Composable {
    // The icon and the text use the same green literal, so a colour change must be made in both
    // places.
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // contentDescription is null because the Text beside it already carries the message, so a
        // screen reader does not announce it twice.
        Icon(
            Icons.Default.Sms,
            contentDescription = null,
            modifier = Modifier.size(13.dp),
            tint = Color(0xFF0E9F6E),
        )
        Spacer(Modifier.width(6.dp))
        Text(
            "بررسی خودکار پیامک بانکی فعال است — واریزها خودکار ثبت می‌شوند",
            style = MaterialTheme.typography.labelSmall, color = Color(0xFF0E9F6E),
        )
    }
}

/**
 * Same label as lambda-6 but bold, tinted and labelMedium. The RowScope receiver lets it fill a
 * Row-based content slot such as a button's.
 */
internal val `lambda-5`: @Composable RowScope.() -> Unit = @Composable {
    Text("تأیید همه", color = Color(0xFF047857), fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelMedium)
}

internal val `lambda-6`: @Composable RowScope.() -> Unit = @Composable {
    Text("تأیید همه")
}

internal val `lambda-7`: @Composable RowScope.() -> Unit = @Composable {
    Text("انصراف")
}

internal val `lambda-8`: @Composable () -> Unit = @Composable {
    Text("تأیید همه‌ی تراکنش‌های در انتظار؟")
}

/**
 * The LazyItemScope receiver means this is only emitted as a lazy list item. The 20dp indicator is
 * centred across the full width with 12dp padding.
 */
internal val `lambda-10`: @Composable LazyItemScope.() -> Unit = @Composable {
    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
    }
}

internal val `lambda-11`: @Composable LazyItemScope.() -> Unit = @Composable {
    Spacer(Modifier.height(12.dp))
}

internal val `lambda-12`: @Composable RowScope.() -> Unit = @Composable {
    Text("انصراف")
}

internal val `lambda-13`: @Composable RowScope.() -> Unit = @Composable {
    Text("انتقال به آرشیو")
}

internal val `lambda-14`: @Composable RowScope.() -> Unit = @Composable {
    Text("انصراف")
}

internal val `lambda-15`: @Composable () -> Unit = @Composable {
    Text("برگ اصلاح تمام شده - کسر از سکه؟")
}

internal val `lambda-16`: @Composable RowScope.() -> Unit = @Composable {
    Text("انصراف")
}

/**
 * Padding comes before size in the chain, so the 16dp icon sits inside an 8dp inset and the whole
 * element takes a 32dp square (8 + 16 + 8), giving a larger tap area than the glyph.
 */
internal val `lambda-17`: @Composable () -> Unit = @Composable {
    Icon(
        Icons.Default.Delete, "حذف",
        modifier = Modifier.padding(8.dp).size(16.dp),
        tint = MaterialTheme.colorScheme.error
    )
}

internal val `lambda-18`: @Composable RowScope.() -> Unit = @Composable {
    Text("بازیابی")
}

internal val `lambda-19`: @Composable RowScope.() -> Unit = @Composable {
    Text(
        "بدون کارت بماند",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}
