package ir.sellalor.android.ui.common

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

private class AppToastHostCollector(
    private val toast: MutableState<Pair<String, Boolean>?>,
    private val last: MutableState<Pair<String, Boolean>?>,
) : FlowCollector<Pair<String, Boolean>> {
    override suspend fun emit(value: Pair<String, Boolean>) {
        toast.value = value
        last.value = value
        // emit suspends 2800 ms per toast, so queued events show one at a time; last keeps the
        // value after hiding.
        delay(2800)
        toast.value = null
    }
}
