/*
 * Supplies two fixed icon slots: a close icon and a small phone icon, each carrying a Persian
 * content description for screen readers.
 */
package ir.sellalor.android.ui.common

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal val closeSheetIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, "بستن") }

/**
 * Size and tint are fixed here, so the phone icon ignores the theme's color scheme.
 */
internal val callIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Phone, contentDescription = "تماس", modifier = Modifier.size(15.dp), tint = Color(0xFF0E9F6E)) }
