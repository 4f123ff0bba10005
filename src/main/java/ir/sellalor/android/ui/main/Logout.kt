/*
 * Suspending wrapper that hands logout entirely to the given AuthRepository.
 */
package ir.sellalor.android.ui.main

import ir.sellalor.android.data.auth.AuthRepository

suspend fun logout(authRepository: AuthRepository) {
    authRepository.logout()
}
