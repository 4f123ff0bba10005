/*
 * Creates a single AuthRepository over AuthApi the first time it is read, then reuses it.
 */
package ir.sellalor.android

import ir.sellalor.android.data.auth.AuthApi
import ir.sellalor.android.data.auth.AuthRepository

class AppContainer {
    val authRepository: AuthRepository by lazy {
        AuthRepository(AuthApi)
    }
}
