package ir.sellalor.android.ui.raffles

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Satisfies the result type that a LifecycleResumeEffect block has to return.
 */
class OnPauseOrDispose(
    private val scope: LifecycleResumePauseEffectScope
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Nothing has to be released when the screen is paused or disposed.
    }
}
