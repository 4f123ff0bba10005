/*
 * Route strings for navigation: a raffle pattern with optional query arguments, plus builders that
 * fill some of them.
 */
package ir.sellalor.android

object Routes {
    const val LOGIN = "login"
    const val MAIN = "main"
    const val CONTACTS = "contacts"
    const val RAFFLE = "raffle/{raffleId}?sellQty={sellQty}&txId={txId}&offlineSnapshot={offlineSnapshot}&tab={tab}&search={search}&searchBy={searchBy}"

    fun raffle(id: Long) = "raffle/$id"

    fun offlineRaffle(id: Long) = "raffle/$id?offlineSnapshot=true"

    /**
     * For example, raffleSell(5, 2, 9) gives raffle/5?sellQty=2&txId=9.
     */
    fun raffleSell(id: Long, qty: Int, txId: Long) = "raffle/$id?sellQty=$qty&txId=$txId"

    fun raffleFactor(id: Long, factorId: Long) = "raffle/$id?tab=purchases&searchBy=id&search=$factorId"
}
