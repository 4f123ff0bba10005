package ir.sellalor.android.ui.raffledetail

import ir.sellalor.android.data.prize.DrawSnapshotStore
import org.json.JSONObject

/** Stores the draw snapshot fetched on refresh. */
internal suspend fun PrizesViewModel.refreshSnapshotSaved(json: JSONObject): Boolean =
    DrawSnapshotStore.save(raffle.id, json)
