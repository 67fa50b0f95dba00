/*
 * Stores a new list into a property and replays a DiffUtil.DiffResult onto a RecyclerView adapter,
 * reading the result's private state through reflection. The diagonals (runs of matching items)
 * are walked from last to first. Gaps between them become removals from the old list and
 * insertions from the new one. A move is held in a deque until both of its ends are seen, then
 * sent as onMoved, plus onChanged if its contents changed. Changed items inside diagonals get
 * onChanged, and all events pass through one BatchingListUpdateCallback that is flushed at the
 * end.
 */
package com.github.kr328.clash.design.util

import androidx.recyclerview.widget.AdapterListUpdateCallback
import androidx.recyclerview.widget.BatchingListUpdateCallback
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import java.lang.reflect.Field
import java.util.ArrayDeque
import kotlin.reflect.KMutableProperty0

private const val FLAG_CHANGED = 2
private const val FLAG_MOVED_CHANGED = 4
private const val FLAG_MOVED = 0xc
private const val FLAG_OFFSET = 4
private const val FLAG_MASK = 0xf

// DiffResult keeps these private; read them by reflection under the same names, once per dispatch,
// and look up each Field only once.
private val fields = HashMap<Pair<Class<*>, String>, Field>()

/**
 * The cache key pairs the class with the name, so equal names on different classes stay separate;
 * a null field value throws on the !! check.
 */
private fun Any.field(name: String): Any =
    fields.getOrPut(javaClass to name) { javaClass.getDeclaredField(name).apply { isAccessible = true } }.get(this)!!

/**
 * A snapshot of the result's state, read once when the dispatch starts.
 */
private class DiffResultFields(result: DiffUtil.DiffResult) {
    val mOldListSize = result.field("mOldListSize") as Int
    val mNewListSize = result.field("mNewListSize") as Int
    val mOldItemStatuses = result.field("mOldItemStatuses") as IntArray
    val mNewItemStatuses = result.field("mNewItemStatuses") as IntArray
    val mDiagonals = (result.field("mDiagonals") as List<*>).map {
        Diagonal(it!!.field("x") as Int, it.field("y") as Int, it.field("size") as Int)
    }
}

/**
 * A run of size items that match, starting at x in the old list and at y in the new list.
 */
private class Diagonal(val x: Int, val y: Int, val size: Int)

// A move whose other end is not reached yet: its position in its own list, its current position
// counted from the end, and whether it is the removal.
private class PostponedUpdate(val posInOwnerList: Int, var currentPos: Int, val removal: Boolean)

// Takes the matching update out; the updates after it shift by the edit that completes it.
private fun getPostponedUpdate(updates: ArrayDeque<PostponedUpdate>, posInList: Int, removal: Boolean): PostponedUpdate? {
    /**
     * Only the first match is taken; with no match the deque is left as it is.
     */
    val match = updates.firstOrNull { it.posInOwnerList == posInList && it.removal == removal } ?: return null
    var after = false
    /**
     * Entries queued after the match shift by -1 when the match is a removal and by +1 otherwise,
     * so the order in the deque matters.
     */
    updates.forEach {
        if (after) it.currentPos += if (removal) -1 else 1
        if (it === match) after = true
    }
    updates.remove(match)
    return match
}

/**
 * newData is stored before any callback is sent, so the adapter already sees the new list when it
 * is notified.
 */
fun KMutableProperty0<List<Any>>.dispatchDiffResult(
    newData: List<Any>,
    result: DiffUtil.DiffResult,
    adapter: RecyclerView.Adapter<*>,
) {
    set(newData)
    with(DiffResultFields(result)) {
        // BatchingListUpdateCallback merges consecutive updates of the same kind.
        val callback = BatchingListUpdateCallback(AdapterListUpdateCallback(adapter))

        val postponedUpdates = ArrayDeque<PostponedUpdate>()

        // currentListSize follows the adapter's item count as removals and insertions are sent.
        var currentListSize = mOldListSize
        var posOld = mOldListSize
        var posNew = mNewListSize

        // Going from the end means each edit lies below every edit already sent, so posOld still
        // names the same old item in the partly updated list.
        for (diagonalIndex in mDiagonals.size - 1 downTo 0) {
            val diagonal = mDiagonals[diagonalIndex]
            val diagonalEnd = diagonal.x + diagonal.size
            val diagonalNewEnd = diagonal.y + diagonal.size

            while (posOld > diagonalEnd) {
                posOld--
                val status = mOldItemStatuses[posOld]
                if (status and FLAG_MOVED != 0) {
                    // The upper bits hold the paired position, for example a status of 84 shifts
                    // right by 4 to new position 5.
                    val newPos = status shr FLAG_OFFSET
                    val addedUpdate = getPostponedUpdate(postponedUpdates, newPos, false)
                    if (addedUpdate == null) {
                        // Counting from the end keeps the position stable under later edits below
                        // it, for example currentListSize 10 and posOld 7 are stored as 2.
                        postponedUpdates.add(PostponedUpdate(posOld, (currentListSize - posOld - 1), true))
                    } else {
                        // Turns the from-end count back into an index, for example 10 - 2 - 1 = 7.
                        val toPosition = currentListSize - addedUpdate.currentPos - 1
                        callback.onMoved(posOld, toPosition)
                        if (status and FLAG_MOVED_CHANGED != 0) {
                            callback.onChanged(toPosition, 1, null)
                        }
                    }
                } else {
                    callback.onRemoved(posOld, 1)
                    currentListSize--
                }
            }

            while (posNew > diagonalNewEnd) {
                posNew--
                val status = mNewItemStatuses[posNew]
                if (status and FLAG_MOVED != 0) {
                    val oldPos = status shr FLAG_OFFSET
                    val removedUpdate = getPostponedUpdate(postponedUpdates, oldPos, true)
                    if (removedUpdate == null) {
                        postponedUpdates.add(
                            PostponedUpdate(
                                posNew,
                                currentListSize - posOld,
                                false
                            )
                        )
                    } else {
                        val fromPosition = currentListSize - removedUpdate.currentPos - 1
                        callback.onMoved(fromPosition, posOld)
                        if (status and FLAG_MOVED_CHANGED != 0) {
                            callback.onChanged(posOld, 1, null)
                        }
                    }
                } else {
                    // New items go in at posOld, the slot just past the unchanged old items below
                    // it.
                    callback.onInserted(posOld, 1)
                    currentListSize++
                }
            }

            // Within a diagonal, only items whose contents changed are reported.
            for (i in 0 until diagonal.size) {
                // Masking keeps only the flag bits, and the item counts only when those bits equal
                // FLAG_CHANGED alone.
                if ((mOldItemStatuses[diagonal.x + i] and FLAG_MASK) == FLAG_CHANGED) {
                    callback.onChanged(diagonal.x + i, 1, null)
                }
            }
            // The next pass handles the gap that lies before this diagonal.
            posOld = diagonal.x
            posNew = diagonal.y
        }
        // Ends BatchingListUpdateCallback and sends the update it still holds
        callback.dispatchLastEvent()
    }
}
