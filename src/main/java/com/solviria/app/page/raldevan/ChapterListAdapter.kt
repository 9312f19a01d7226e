/*
 * Shows a list of chapters and reports a tapped row's chapter to the callback passed in. Each row
 * shows the chapter title above its URL. Each holder installs its click listener once, when it is
 * created. A tap reports whatever chapter the holder last bound, so a recycled row reports its new
 * chapter without re-registering a listener.
 */
package com.solviria.app.page.raldevan

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.binding3.ItemRaldeVanChapterBinding
import app.raldevan.RaldeVanChapter

class ChapterListAdapter(
    private val onChapterClick: (RaldeVanChapter) -> Unit,
) : ListAdapter<RaldeVanChapter, ChapterListAdapter.ChapterViewHolder>(ChapterDiffCallback) {

    // 每个 ViewHolder 只注册一次点击监听器，绑定时复用
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChapterViewHolder {
        val binding = ItemRaldeVanChapterBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ChapterViewHolder(binding, onChapterClick)
    }

    override fun onBindViewHolder(holder: ChapterViewHolder, position: Int) {
        // The holder's bind stores the chapter, so a later tap on this row reports the item at
        // this position.
        holder.bind(getItem(position))
    }

    class ChapterViewHolder(
        private val binding: ItemRaldeVanChapterBinding,
        onChapterClick: (RaldeVanChapter) -> Unit,
    ) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Null until the first bind; a tap before then does nothing because of the safe call in
         * the listener.
         */
        private var boundChapter: RaldeVanChapter? = null

        init {
            binding.root.setOnClickListener {
                boundChapter?.let(onChapterClick)
            }
        }

        fun bind(chapter: RaldeVanChapter) {
            boundChapter = chapter
            binding.titleText.text = chapter.title
            binding.subtitleText.text = chapter.url
        }
    }

    private object ChapterDiffCallback : DiffUtil.ItemCallback<RaldeVanChapter>() {
        override fun areItemsTheSame(oldItem: RaldeVanChapter, newItem: RaldeVanChapter): Boolean {
            return oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: RaldeVanChapter, newItem: RaldeVanChapter): Boolean {
            return oldItem.url == newItem.url
        }
    }
}
