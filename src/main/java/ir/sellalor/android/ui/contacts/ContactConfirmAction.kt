/*
 * Stores its contact into a shared single-slot state holder when invoked.
 */
package ir.sellalor.android.ui.contacts

import androidx.compose.runtime.MutableState

import ir.sellalor.android.data.model.Contact

/** Marks the contact as awaiting confirmation. */
class ContactConfirmAction(
    private val contact: Contact,
    private val confirmOne: MutableState<Contact?>,
) : () -> Unit {
    override fun invoke() {
        // Replaces any contact already pending there.
        confirmOne.value = contact
    }
}
