/*
 * Shows messages from Toasts.events one at a time as a fading bubble near the bottom of the
 * screen. A collector started once per composition writes each event into two states. toast drives
 * visibility and is cleared after 2.8 seconds. last keeps the text, so the fade-out still has
 * something to draw. While emit is suspended in its delay, later events wait in the shared flow's
 * buffer and are shown in order.
 */
package ir.sellalor.android.ui.common

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

private class AppToastHostCollector(
    private val toast: MutableState<Pair<String, Boolean>?>,
    private val last: MutableState<Pair<String, Boolean>?>,
) : FlowCollector<Pair<String, Boolean>> {
    /**
     * Collection does not resume until this returns, so each message holds the screen for 2800 ms
     * before the next one appears.
     */
    override suspend fun emit(value: Pair<String, Boolean>) {
        toast.value = value
        last.value = value
        delay(2800)
        // Only toast is cleared; last keeps the old pair so AnimatedVisibility can fade the same
        // text out instead of showing an empty bubble.
        toast.value = null
    }
}

/** Fills its parent and shows [Toasts.events] one at a time near the bottom edge. */
@Composable
fun AppToastHost() {
    val toast = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val last = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // The Unit key starts collection once and cancels it when the host leaves composition.
    LaunchedEffect(Unit) { Toasts.events.collect(AppToastHostCollector(toast, last)) }
    Box(
        Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .padding(horizontal = 24.dp, vertical = 32.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        AnimatedVisibility(visible = toast.value != null, enter = fadeIn(), exit = fadeOut()) {
            // last is null only before the first event, so nothing is drawn until then.
            val (text, isError) = last.value ?: return@AnimatedVisibility
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = if (isError) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.inverseSurface,
                shadowElevation = 6.dp,
            ) {
                Text(
                    text,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    color = if (isError) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.inverseOnSurface,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
