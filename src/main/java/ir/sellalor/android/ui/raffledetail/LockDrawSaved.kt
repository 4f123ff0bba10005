package ir.sellalor.android.ui.raffledetail

import ir.sellalor.android.data.prize.DrawSnapshotStore
import org.json.JSONObject

/** Stores the draw snapshot taken when the draw is locked. */
internal suspend fun PrizesViewModel.lockDrawSaved(json: JSONObject): Boolean =
    DrawSnapshotStore.save(raffle.id, json)
