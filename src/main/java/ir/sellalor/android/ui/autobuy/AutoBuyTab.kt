/*
 * The two tabs of the auto-buy screen: requests and wallets.
 */
package ir.sellalor.android.ui.autobuy

enum class AutoBuyTab { Requests, Wallets }
