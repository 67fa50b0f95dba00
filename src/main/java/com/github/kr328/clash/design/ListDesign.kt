/*
 * setRows diffs the new rows against the adapter's current ones on the main thread. Rows are
 * matched by id and redrawn only when their text differs. A row click sends its adapter position,
 * so callers index their own row list with it. Activities loop on requests and call setRows again
 * after each change.
 */
package com.github.kr328.clash.design

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.kr328.clash.design.util.dispatchDiffResult
import com.rancho.pro.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// One list of (id, text) rows with an optional action button above it, for the proxy, providers
// and log screens. Requests carry the tapped row's index, or -1 for the action.
class ListDesign(context: Context, action: Int? = null) : Design<Int>(context) {
    override val root: View = LayoutInflater.from(context).inflate(R.layout.design_list, null)

    private val adapter = Adapter()

    init {
        root.findViewById<RecyclerView>(R.id.list).also {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = adapter
        }

        if (action != null) {
            root.findViewById<Button>(R.id.action).apply {
                visibility = View.VISIBLE
                // action is a string resource id.
                setText(action)
                // Row positions start at 0, so -1 marks the action.
                setOnClickListener { requests.trySend(-1) }
            }
        }
    }

    /**
     * Snapshots the current rows, then hands the rows property, the new list, the diff and the
     * adapter to dispatchDiffResult.
     */
    suspend fun setRows(rows: List<Pair<String, String>>) = withContext(Dispatchers.Main) {
        val old = adapter.rows
        val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = rows.size
            // The same id means the same row, e.g. a proxy row keyed group/name keeps its identity
            // when the list is rebuilt.
            override fun areItemsTheSame(oldPosition: Int, newPosition: Int) =
                (old[oldPosition] as Pair<*, *>).first == rows[newPosition].first
            // Pair equality compares both id and text, so only a changed text rebinds the row.
            override fun areContentsTheSame(oldPosition: Int, newPosition: Int) =
                old[oldPosition] == rows[newPosition]
        })

        adapter::rows.dispatchDiffResult(rows, result, adapter)
    }

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Typed Any, hence the casts; setRows only ever stores Pair<String, String> values.
         */
        var rows: List<Any> = emptyList()

        override fun getItemCount() = rows.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(TextView(context).apply { setPadding(32, 16, 32, 16) }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = (rows[position] as Pair<*, *>).second.toString()
            // The position is read when the click happens, not when the row is bound, so it
            // follows later inserts and removals.
            holder.itemView.setOnClickListener { requests.trySend(holder.bindingAdapterPosition) }
        }
    }
}
