/*
 * Shows locales in a bottom sheet with a search field and reports the one the user taps. Each text
 * change reruns applyFilter, which passes allLanguages through filterLanguages and gives the
 * result to the inner adapter. The adapter checks the row whose language code matches
 * currentLanguage. The sheet and the adapter share both fields, and every replacement goes through
 * applyFilter so the rows are redrawn.
 */
package com.solviria.app.reader.widget.voice

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.reader.databinding.VoiceLanguageFilterBinding
import app.reader.databinding.VoiceLanguageFilterDialogBinding
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.Locale

/**
 * Bottom sheet listing the languages the voices speak, with a search field; picking one calls
 * [onLanguageSelected] and closes the sheet. The list can be replaced while the sheet is open
 * ([updateLanguages], [update]).
 */
class LanguageFilterBottomSheet(
    private val activity: Activity,
    languages: List<Locale>,
    private var currentLanguage: Locale?,
    private val onLanguageSelected: (Locale) -> Unit,
    private val onDismissListener: () -> Unit,
) {
    /**
     * Inflated without a parent; init makes the dialog its host.
     */
    private val binding = VoiceLanguageFilterDialogBinding.inflate(LayoutInflater.from(activity))
    private val dialog = BottomSheetDialog(activity)
    private var allLanguages: List<Locale> = languages
    private val adapter = LanguageAdapter()

    init {
        binding.rvLanguages.layoutManager = LinearLayoutManager(activity)
        binding.rvLanguages.adapter = adapter
        // The clear button's setText("") also triggers this, so clearing redraws the full list and
        // hides the button.
        binding.etSearch.doAfterTextChanged { applyFilter() }
        binding.ivSearchClean.setOnClickListener { binding.etSearch.setText("") }
        dialog.setContentView(binding.root)
        dialog.setOnDismissListener { onDismissListener() }
        // First fill: with an empty query every language is shown and the clear icon is hidden.
        applyFilter()
    }

    val isShowing: Boolean get() = dialog.isShowing

    fun show() {
        // Does nothing once the activity is finishing.
        if (!activity.isFinishing) dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }

    fun updateLanguages(languages: List<Locale>) {
        allLanguages = languages
        applyFilter()
    }

    /**
     * The selection is set before updateLanguages because that call redraws the rows, and the
     * checkmark reads currentLanguage.
     */
    fun update(languages: List<Locale>, selected: Locale?) {
        currentLanguage = selected
        updateLanguages(languages)
    }

    private fun applyFilter() {
        // The query is trimmed, so a query of only spaces counts as empty: the whole list shows
        // and the clear icon is hidden.
        val query = binding.etSearch.text?.toString()?.trim().orEmpty()
        binding.ivSearchClean.visibility = if (query.isEmpty()) View.GONE else View.VISIBLE
        adapter.submit(filterLanguages(allLanguages, query))
    }

    private inner class LanguageAdapter : RecyclerView.Adapter<LanguageAdapter.Holder>() {
        private var items: List<Locale> = emptyList()

        fun submit(list: List<Locale>) {
            items = list
            // Redraws every row. Checkmarks and dividers are set at bind time, so a changed
            // selection also needs this call.
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(VoiceLanguageFilterBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val locale = items[position]
            // Each name is shown in its own language, with the first letter capitalised by that
            // locale's rules; for example, Locale.FRENCH shows as Français.
            holder.binding.label.text = locale.getDisplayLanguage(locale).replaceFirstChar { it.titlecase(locale) }
            // Only language codes are compared, so en-US and en-GB are both checked when the
            // current language is English.
            val selected = locale.language.equals(currentLanguage?.language, ignoreCase = true)
            holder.binding.icon.visibility = if (selected) View.VISIBLE else View.INVISIBLE
            // The last row has no divider.
            holder.binding.divider.visibility = if (position == items.lastIndex) View.GONE else View.VISIBLE
            holder.itemView.setOnClickListener {
                // Stored so the checkmark follows the tap if the list is drawn again.
                currentLanguage = locale
                onLanguageSelected(locale)
                dismiss()
            }
        }

        inner class Holder(val binding: VoiceLanguageFilterBinding) : RecyclerView.ViewHolder(binding.root)
    }

    companion object {
        /** Languages whose own or English name, or code, contains [query] (case-insensitive). */
        fun filterLanguages(languages: List<Locale>, query: String): List<Locale> {
            // A blank query returns the given list itself.
            if (query.isBlank()) return languages
            return languages.filter {
                // Names match on any substring, but a code must match whole: "en" finds English by
                // code, while "eng" finds it only through the name English.
                it.getDisplayLanguage(it).contains(query, ignoreCase = true) ||
                    it.getDisplayLanguage(Locale.ENGLISH).contains(query, ignoreCase = true) ||
                    it.language.equals(query, ignoreCase = true)
            }
        }
    }
}
