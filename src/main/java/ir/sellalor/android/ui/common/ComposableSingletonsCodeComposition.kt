/*
 * Holds reusable RowScope text slots with plus and minus signs, retry labels and two Persian
 * option labels. The minus entries use the Unicode minus sign rather than a hyphen. Several
 * entries hold identical text as separate values, so editing one does not change the others that
 * share its wording.
 */
package ir.sellalor.android.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val lambda334342578: @Composable RowScope.() -> Unit = { Text("+") }

internal val lambda1395451163: @Composable RowScope.() -> Unit = { Text("−") }

internal val lambda1271524120: @Composable RowScope.() -> Unit = { Text("−") }

internal val lambda1063917825: @Composable RowScope.() -> Unit = { Text("+") }

internal val lambda1076111246: @Composable RowScope.() -> Unit = { Text("تلاش دوباره") }

internal val lambda390474727: @Composable RowScope.() -> Unit = { Text("تلاش دوباره") }

internal val lambda733822663: @Composable RowScope.() -> Unit = { Text("این خرید بدون تکرار باشد") }

internal val lambda1032384729: @Composable RowScope.() -> Unit = { Text("بازگشت به الگوی دوره") }

internal val lambda1444897736: @Composable RowScope.() -> Unit = { Text("−") }

internal val lambda534888033: @Composable RowScope.() -> Unit = { Text("+") }
