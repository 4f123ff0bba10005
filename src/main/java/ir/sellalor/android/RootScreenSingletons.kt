/*
 * Holds composable lambdas as single shared instances: a login navigation destination that ignores
 * its back stack entry, and the text for retry and offline-login buttons.
 */
package ir.sellalor.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import ir.sellalor.android.ui.login.LoginScreen

internal object RootScreenSingletons {

  @JvmField
  val loginDestination: @Composable() (AnimatedContentScope.(NavBackStackEntry) -> Unit) = { it: NavBackStackEntry ->
    LoginScreen()
  }

  @JvmField
  val retryButtonContent: @Composable() (RowScope.() -> Unit) = {
    Text(text = "تلاش مجدد")
  }

  @JvmField
  val offlineLoginButtonContent: @Composable() (RowScope.() -> Unit) = {
    Text(text = "ورود آفلاین به نسخه\u200cهای ذخیره\u200cشده")
  }
}
