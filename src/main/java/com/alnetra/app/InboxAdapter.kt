/*
 * Keeps the inbox rows in its own list and binds each one to a row view, reading the read state
 * from Prefs at bind time. submit either swaps the whole list or applies a DiffUtil diff matched
 * by id and content. removeAt takes one row out. A click hands the row's item to onClick.
 */
package com.alnetra.app

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

/** The inbox rows: sender, subject (with a mark for attachments) and date; read rows are dimmed. */
class InboxAdapter(private val onClick: (InboxItem) -> Unit) : RecyclerView.Adapter<InboxAdapter.Row>() {

    /**
     * The adapter's own copy, filled from the lists it is given, so later changes to those lists
     * do not change the rows.
     */
    private val items = ArrayList<InboxItem>()

    class Row(view: View) : RecyclerView.ViewHolder(view) {
        val from: TextView = view.findViewById(R.id.tvFrom)
        val subject: TextView = view.findViewById(R.id.tvSubject)
        val date: TextView = view.findViewById(R.id.tvDate)
    }

    /** Replaces the rows; a fresh mailbox load redraws all, a refresh only what changed. */
    fun submit(newItems: List<InboxItem>, fresh: Boolean = false) {
        if (fresh) {
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
            return
        }
        // A snapshot of the rows before the change, which the diff callback compares against
        // newItems.
        val old = ArrayList(items)
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = newItems.size
            // The same id means the same message. Data class equality over all fields decides
            // whether its row is rebound, so a changed subject redraws that row only.
            override fun areItemsTheSame(o: Int, n: Int) = old[o].id == newItems[n].id
            override fun areContentsTheSame(o: Int, n: Int) = old[o] == newItems[n]
        })
        items.clear()
        items.addAll(newItems)
        // Dispatched after items holds the new list, so the rebinds that follow read the new rows.
        diff.dispatchUpdatesTo(this)
    }

    /**
     * Null for a position outside the rows, such as one that is stale after a removal.
     */
    fun itemAt(position: Int): InboxItem? = items.getOrNull(position)

    fun removeAt(position: Int) {
        // An out-of-range position is ignored rather than thrown on.
        if (position !in items.indices) return
        items.removeAt(position)
        notifyItemRemoved(position)
    }

    fun isEmpty(): Boolean = items.isEmpty()

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Row(LayoutInflater.from(parent.context).inflate(R.layout.item_inbox, parent, false))

    override fun onBindViewHolder(holder: Row, position: Int) {
        val item = items[position]
        // Read state lives in Prefs and not in InboxItem, so a change to it alone makes no
        // difference to the diff in submit.
        val read = Prefs.isRead(holder.itemView.context, item.id)
        holder.from.text = item.from
        holder.subject.text = if (item.hasAttachments) "📎 ${item.subject}" else item.subject
        holder.date.text = item.date
        val style = if (read) Typeface.NORMAL else Typeface.BOLD
        holder.from.setTypeface(null, style)
        holder.subject.setTypeface(null, style)
        // Read rows are normal weight at 60% opacity; unread rows are bold and fully opaque.
        holder.itemView.alpha = if (read) 0.6f else 1f
        // Set on every bind, so a recycled view always reports the item it shows now.
        holder.itemView.setOnClickListener { onClick(item) }
    }
}
