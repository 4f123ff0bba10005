/*
 * Names the two sell stages, Form and Preview, in declaration order.
 */
package ir.sellalor.android.ui.raffledetail

enum class SellStage { Form, Preview }
