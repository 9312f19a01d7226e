/*
 * Shows past search strings as a list of tappable rows. setItems replaces the whole list, treats
 * null as empty and redraws every row. Each row's tap reports the string and its position to
 * OnHistoryClickListener.
 */
package com.solviria.app.reader.widget.searchcontent

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.reader.R

class SearchHistoryAdapter(
    private var listener: OnHistoryClickListener
) : RecyclerView.Adapter<SearchHistoryAdapter.HistoryViewHolder>() {

    private var items = mutableListOf<String>()

    fun setItems(dataList: List<String>?) {
        items.clear()
        dataList?.let {
            items.addAll(it)
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        val item = items[position]
        // The position given to the listener is the one captured when this row was bound.
        holder.bind(position, item) { data, viewHolder ->
            data?.let {
                listener.onHistoryClick(it, position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_search_history, parent, false
        )
        return HistoryViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    interface OnHistoryClickListener {
        fun onHistoryClick(data: String, index: Int)
    }

    class HistoryViewHolder(view: View): RecyclerView.ViewHolder(view) {
        private val cateNameView: TextView = view.findViewById<View>(R.id.id_tv_cate_name) as TextView
        private val container: View = view.findViewById<View>(R.id.id_app_cate_item) as View
        /**
         * A null string leaves the row's text and click handler as the recycled view last had
         * them.
         */
        fun bind(index: Int, data: String?, clickListener: (String?, HistoryViewHolder) -> Unit) {
            data?.let {
                cateNameView.text = it
                container.throttleClick {
                    clickListener.invoke(data, this)
                }
            }
        }
    }

}
