package ir.sellalor.android.data.prize

import android.content.Context
import ir.sellalor.android.data.model.DrawSnapshot
import ir.sellalor.android.data.model.Raffle
import java.io.File

/**
 * Saves every draw snapshot to its own device-local `snapshot_<raffleId>.json` under
 * `draw_snapshots`, so each raffle keeps its own file and different raffles never collide.
 * Re-saving the same raffleId overwrites only that raffle's file.
 *
 * Also holds this device's own not-yet-sent draws per raffle as a list in `pending_<raffleId>.json`.
 *
 * Reads never throw: a file that can't be read or parsed yields null or an empty list.
 */
object DrawSnapshotStore {

    /**
     * Stays null until init runs; until then saves return false and reads yield null or empty.
     */
    private var dir: File? = null

    fun init(context: Context) {
        val d = File(context.filesDir, "draw_snapshots")
        d.mkdirs()
        dir = d
    }

    private fun snapshotFile(raffleId: Long): File? = dir?.let { File(it, "snapshot_$raffleId.json") }
    private fun pendingFile(raffleId: Long): File? = dir?.let { File(it, "pending_$raffleId.json") }

    /**
     * Writes [snapshot] to this raffle's own `snapshot_<raffleId>.json` via a same-directory unique
     * temp file + fsync + rename. A snapshot whose own `raffleId` differs from [raffleId] is refused.
     * The just-written file is read back and re-parsed: the result is true only if it matches the
     * raffle id and the snapshot's generation. The temp file is always deleted afterwards.
     */
    fun save(raffleId: Long, snapshot: org.json.JSONObject): Boolean = runCatching {
        val file = snapshotFile(raffleId) ?: return@runCatching false
        val parent = file.parentFile ?: return@runCatching false
        if (!parent.exists() && !parent.mkdirs()) return@runCatching false
        // This check runs before any temp file exists, so a mismatched snapshot leaves nothing on
        // disk.
        if (snapshot.optLong("raffleId", -1L) != raffleId) return@runCatching false

        // The temp file sits in the target directory so the rename stays on one filesystem, and
        // its unique name keeps concurrent saves apart.
        val tmp = File.createTempFile("snapshot_${raffleId}_", ".tmp", parent)
        return@runCatching try {
            tmp.outputStream().use { out ->
                out.write(snapshot.toString().toByteArray(Charsets.UTF_8))
                // Flushes the bytes to storage before the rename exposes them under the real name.
                out.fd.sync()
            }
            if (file.exists() && !file.delete()) return@runCatching false
            if (!tmp.renameTo(file)) return@runCatching false

            // The generation defaults differ (-1 read back, -2 expected), so a snapshot without a
            // generation never reports success.
            val reread = org.json.JSONObject(file.readText())
            reread.optLong("raffleId", -1L) == raffleId &&
                reread.optInt("generation", -1) == snapshot.optInt("generation", -2)
        } finally {
            // After a successful rename the temp file is gone, so this only removes leftovers of a
            // failed write or rename.
            if (tmp.exists()) tmp.delete()
        }
    }.getOrDefault(false)

    fun load(raffleId: Long): org.json.JSONObject? = runCatching {
        val f = snapshotFile(raffleId)?.takeIf { it.exists() } ?: return@runCatching null
        org.json.JSONObject(f.readText())
    }.getOrNull()

    /** The generation of this raffle's own stored snapshot, or null if none loads. */
    fun storedGeneration(raffleId: Long): Int? = load(raffleId)?.optInt("generation")

    /** Every raffle with a stored snapshot that parses — one per raffle this device has saved. */
    fun savedRaffles(): List<Raffle> {
        val d = dir ?: return emptyList()
        // A file that can't be read or parsed is skipped.
        return d.listFiles { f -> f.name.startsWith("snapshot_") && f.name.endsWith(".json") }
            ?.mapNotNull { runCatching { DrawSnapshot.fromJson(org.json.JSONObject(it.readText())).toRaffle() }.getOrNull() }
            ?: emptyList()
    }

    /** Removes this raffle's own stored snapshot file. */
    fun clear(raffleId: Long) {
        runCatching { snapshotFile(raffleId)?.delete() }
    }

    // this device's own pending (not-yet-sent) draws for a raffle — a list, not a single slot.
    data class PendingDraw(val prizeId: Long, val codeNumber: Int, val drawnAt: Long = System.currentTimeMillis())

    fun pending(raffleId: Long): List<PendingDraw> = runCatching {
        val f = pendingFile(raffleId)?.takeIf { it.exists() } ?: return@runCatching emptyList()
        val arr = org.json.JSONArray(f.readText())
        (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { PendingDraw(it.optLong("prizeId"), it.optInt("codeNumber"), it.optLong("drawnAt")) }
        }
    }.getOrElse { emptyList() }

    private fun writePending(raffleId: Long, drawList: List<PendingDraw>) {
        // Write failures are swallowed; callers get no signal.
        runCatching {
            val arr = org.json.JSONArray()
            drawList.forEach { arr.put(org.json.JSONObject().put("prizeId", it.prizeId).put("codeNumber", it.codeNumber).put("drawnAt", it.drawnAt)) }
            pendingFile(raffleId)?.writeText(arr.toString())
        }
    }

    fun addPending(raffleId: Long, draw: PendingDraw) {
        writePending(raffleId, pending(raffleId) + draw)
    }

    /** Drops a single entry (by prize id), not the whole list. */
    fun removePending(raffleId: Long, prizeId: Long) {
        // Every entry with this prize id is dropped, including duplicates.
        writePending(raffleId, pending(raffleId).filter { it.prizeId != prizeId })
    }
}
