package ir.sellalor.android.core.notify

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tab requested by a notification tap. The push arrives before the UI exists, so the value is
 * kept until the main screen reads it and calls [consume].
 */
object OpenTabBus {
    private val _tab = MutableStateFlow<String?>(null)
    val tab: StateFlow<String?> = _tab.asStateFlow()

    fun push(tab: String) {
        _tab.value = tab
    }

    fun consume() {
        _tab.value = null
    }
}
