package ir.sellalor.android.core.network

/**
 * Outcome of an API call.
 */
data class ApiResult(
    val isSuccess: Boolean,
    val message: String? = null,
    /** Code reported by the server; 0 when absent. */
    val code: Int = 0
) {
    /**
     * Compared against ApiResult.code, which is filled from the body's "code" field.
     */
    companion object {
        /** App-defined "confirmation required" outcome. */
        const val CONFIRMATION_REQUIRED = 413
    }
}
