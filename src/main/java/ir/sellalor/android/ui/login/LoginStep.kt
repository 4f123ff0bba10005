/*
 * Lists the two login stages; LoginUiState starts at Phone by default.
 */
package ir.sellalor.android.ui.login

enum class LoginStep { Phone, Code }
