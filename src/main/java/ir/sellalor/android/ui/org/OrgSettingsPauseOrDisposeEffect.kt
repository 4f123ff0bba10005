package ir.sellalor.android.ui.org

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Returns an empty handler because the resume/pause effect requires one.
 */
fun LifecycleResumePauseEffectScope.orgSettingsPauseOrDisposeEffect(): LifecyclePauseOrDisposeEffectResult {
    // Nothing needs to be released when the screen pauses or leaves composition.
    return onPauseOrDispose {}
}
