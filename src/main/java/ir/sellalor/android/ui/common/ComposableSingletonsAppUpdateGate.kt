/*
 * Holds fixed composable slot values for an app-update prompt: an icon, a title and Persian action
 * labels for installing, downloading, postponing or exiting. Each is a top-level val, so every
 * caller that passes one as a slot gets the same lambda instance on each recomposition.
 */
package ir.sellalor.android.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdateAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The tint is read from MaterialTheme while composing, so it follows the current color scheme; the
 * null description leaves the icon unlabeled for screen readers.
 */
internal val updateIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.SystemUpdateAlt, contentDescription = null, modifier = Modifier.padding(22.dp), tint = MaterialTheme.colorScheme.onPrimaryContainer) }

internal val installUpdateText: @Composable RowScope.() -> Unit = { Text("دانلود و نصب نسخه‌ی جدید") }

/**
 * Only this label sets a color (onSurfaceVariant); the other labels keep the default content
 * color.
 */
internal val exitAppText: @Composable RowScope.() -> Unit = { Text("خروج از برنامه", color = MaterialTheme.colorScheme.onSurfaceVariant) }

internal val downloadText: @Composable RowScope.() -> Unit = { Text("دانلود") }

internal val laterText: @Composable RowScope.() -> Unit = { Text("بعداً") }

internal val newVersionTitle: @Composable () -> Unit = { Text("نسخه‌ی جدید منتشر شد") }
