/*
 * Chat list rows are day separators or messages, and the key prefixes keep their keys apart.
 */
package ir.sellalor.android.ui.autobuy

import ir.sellalor.android.data.model.BotChatMessage

internal sealed interface ChatRow { val key: String
    data class Day(val date: String) : ChatRow { override val key = "d$date" }
    data class Msg(val m: BotChatMessage) : ChatRow { override val key = "m${m.id}" }
}
