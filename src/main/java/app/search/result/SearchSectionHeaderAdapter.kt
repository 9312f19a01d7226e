/*
 * Shows search section headers by setting each item as the binding's text model; when
 * useAllResultColors is true it also tints the row background and recolors the header text.
 */
package app.search.result

import android.content.res.ColorStateList
import androidx.core.content.ContextCompat
import app.binding2.BindingListAdapter
import app.binding3.TextItemBaseBinding
import app.search.ui.SearchResultHeaderUiState as SearchResultSectionHeaderItem
import com.solviria.app.R

class SearchSectionHeaderAdapter(
    private val useAllResultColors: Boolean = false
) : BindingListAdapter<SearchResultSectionHeaderItem, TextItemBaseBinding>(R.layout.item_search_result_section_header) {
    override fun bindItem(binding: TextItemBaseBinding, item: SearchResultSectionHeaderItem, position: Int) {
        binding.textModel = item
        // Colors are only applied here and never reset, but since the flag is a val fixed at
        // construction, every row of one adapter instance gets the same treatment.
        if (useAllResultColors) {
            val context = binding.root.context
            binding.root.backgroundTintList =
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.color_secondary_10))
            binding.textView.setTextColor(ContextCompat.getColor(context, R.color.color_secondary))
        }
    }

}
