/*
 * Holds one shared composable lambda with a LazyItemScope receiver that emits a 16dp-tall Spacer,
 * so it can serve as lazy-list item content.
 */
package ir.sellalor.android.ui.purchases

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object MyPurchasesScreenSingletons {
  internal val bottomSpacer: @Composable (LazyItemScope.() -> Unit) = {
    Spacer(modifier = Modifier.height(16.dp))
  }
}
