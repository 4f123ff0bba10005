package ir.sellalor.android.ui.raffledetail

/** Speed option with its label and hold time in seconds. */
enum class VideoSpeed(val label: String, val holdSec: Float) {
    /**
     * Hold time grows from Fast to Slow, so faster options hold shorter.
     */
    Fast("تند", 0.9f),
    Normal("عادی", 1.5f),
    Slow("آهسته", 2.4f),
}
