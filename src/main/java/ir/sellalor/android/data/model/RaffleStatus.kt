/*
 * Lists three raffle states; no string mapping is declared for them here, unlike CodeStatus.
 */
package ir.sellalor.android.data.model

enum class RaffleStatus { Active, Archived, Deleted }
