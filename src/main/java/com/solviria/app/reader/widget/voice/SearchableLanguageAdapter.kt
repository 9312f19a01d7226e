package com.solviria.app.reader.widget.voice

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.core.extensions.debounceClick
import com.solviria.app.reader.R
import java.util.Locale

/**
 * Book-language list with a search filter: rows show [getDisplayName] of each language, the
 * current one ([initialLanguage]) is checked, and a tap hands the language to [onClick]. Names take
 * the theme's text colour, which follows night mode, so [isDarkMode] changes nothing.
 */
class SearchableLanguageAdapter(
    private val initialLanguage: Locale?,
    private val getDisplayName: (Locale) -> String,
    isDarkMode: Boolean,
    private val onClick: (Locale) -> Unit,
) : RecyclerView.Adapter<SearchableLanguageAdapter.Holder>() {

    private var allLanguages: List<Locale> = emptyList()
    private var shownLanguages: List<Locale> = emptyList()
    private var query: String = ""

    fun setLanguages(languages: List<Locale>) {
        allLanguages = languages.toList()
        applyFilter()
    }

    /** Keeps the languages whose display name or tag contains [query] (case-insensitive); blank shows all. */
    fun filter(query: String) {
        this.query = query.trim()
        applyFilter()
    }

    private fun applyFilter() {
        shownLanguages = if (query.isEmpty()) {
            allLanguages
        } else {
            allLanguages.filter {
                getDisplayName(it).contains(query, ignoreCase = true) ||
                    it.toLanguageTag().contains(query, ignoreCase = true)
            }
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_lang_sel, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(shownLanguages[position])

    override fun getItemCount(): Int = shownLanguages.size

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameView: TextView = itemView.findViewById(R.id.tv_lang)
        private val checkedView: View = itemView.findViewById(R.id.iv_checked)

        fun bind(language: Locale) {
            val selected = language == initialLanguage
            itemView.isSelected = selected
            checkedView.visibility = if (selected) View.VISIBLE else View.GONE
            nameView.text = getDisplayName(language)
            itemView.debounceClick { onClick(language) }
        }
    }
}
