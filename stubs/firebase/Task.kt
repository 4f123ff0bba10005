// Stand-in for the Play services Task that carries the Firebase token (see FirebaseMessaging.kt):
// it never completes, so its listeners are kept and never called.
package com.google.android.gms.tasks

class Task<T> {
    /**
     * Drops the listener unused, unlike Play services, which calls it once the task succeeds.
     */
    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> = this
}
