package ir.sellalor.android.ui.raffles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Lambda های Composable برای استفاده در RafflesScreen
 */
object ComposableSingletons {

    /** آیکون افزودن دورهٔ جدید */
    val addIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Add, contentDescription = "دوره جدید")
    }

    /** برچسب دکمهٔ خرید سکه */
    val buyButtonLambda: @Composable RowScope.() -> Unit = {
        Text("خرید سکه")
    }

    /** عنوان و توضیح نسخه‌های ذخیره‌شده روی گوشی */
    val copyInfoLambda: @Composable LazyItemScope.() -> Unit = {
        Text(
            "نسخه‌های ذخیره‌شده روی این گوشی",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold
        )
        Text(
            "بدون اینترنت هم می‌توانید دوره را باز و برنده را ببینید",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /** فضای خالی ۷۲dp در فهرست */
    val noSavedSpacerLambda: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(72.dp))
    }

    /** فضای خالی ۷۲dp در فهرست */
    val savedListSpacerLambda: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(72.dp))
    }

    /** عنوان دکمهٔ حذف دائم */
    val deleteForeverLambda: @Composable RowScope.() -> Unit = {
        Text("حذف دائم", color = MaterialTheme.colorScheme.error)
    }

    /** عنوان دکمهٔ انصراف در دیالوگ حذف */
    val deleteCancelLambda: @Composable RowScope.() -> Unit = {
        Text("انصراف")
    }

    /** عنوان دیالوگ حذف دائم */
    val deleteConfirmLambda: @Composable () -> Unit = {
        Text("حذف دائمی؟")
    }

    /** عنوان دکمهٔ بستن دوره */
    val closeRaffleLambda: @Composable RowScope.() -> Unit = {
        Text("بستن دوره")
    }

    /** عنوان دکمهٔ انصراف در دیالوگ بستن */
    val lockCancelLambda: @Composable RowScope.() -> Unit = {
        Text("انصراف")
    }

    /** توضیح دیالوگ بستن دوره */
    val closeRaffleInfoLambda: @Composable () -> Unit = {
        Text(
            "با بستن دوره، فروش و تغییر کدها متوقف می‌شود و یک نسخه‌ی پشتیبان روی این گوشی " +
                "ذخیره می‌شود تا اگر اینترنت قطع شد هم برنده را ببینید."
        )
    }

    /** عنوان دکمهٔ باز کردن دوره */
    val reopenRaffleLambda: @Composable RowScope.() -> Unit = {
        Text("باز کردن دوره", color = MaterialTheme.colorScheme.error)
    }

    /** عنوان دکمهٔ انصراف در دیالوگ باز کردن */
    val unlockCancelLambda: @Composable RowScope.() -> Unit = {
        Text("انصراف")
    }

    /** توضیح دیالوگ باز کردن دوره */
    val reopenRaffleInfoLambda: @Composable () -> Unit = {
        Text(
            "با باز شدن دوره، فروش و تغییر کدها دوباره آزاد می‌شود و نسخه‌ی پشتیبان این گوشی " +
                "نامعتبر می‌شود. بعد از تغییرات دوباره آن را ببندید."
        )
    }

    /** آیکن ستاره */
    val starIconLambda: @Composable () -> Unit = {
        Icon(
            Icons.Default.Star, null,
            modifier = Modifier.padding(10.dp).size(20.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
