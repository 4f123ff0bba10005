/*
 * Carries a list of raffle codes together with a separate totalCount value.
 */
package ir.sellalor.android.data.model

data class PagedCodes(val items: List<RaffleCode>, val totalCount: Int)
