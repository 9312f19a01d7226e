/*
 * Shows a list of locales in a RecyclerView, with each row naming its locale in that locale's own
 * language, one row highlighted as selected, and taps reported through a listener. The host fills
 * the list with setLanguages and marks the current choice with setSelectedLanguage, which rebinds
 * only the old and new rows. The adapter never changes the selection itself on a click, so the
 * host must call setSelectedLanguage after the listener fires for the highlight to move. Each row
 * also gets an accessibility delegate that scrolls the list ahead as focus moves down.
 */
package com.solviria.app.reader.page.language

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.core.extensions.debounceClick
import com.solviria.app.reader.R
import androidx.core.content.res.ResourcesCompat
import java.util.Locale

class LanguageAdapter : RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder>() {
    
    private var languages = mutableListOf<Locale>()
    /**
     * -1 means no row is selected, either because the selection was never set or because the
     * requested locale is not in the list.
     */
    private var selectedPosition = -1
    private var listener: OnLanguageSelectedListener? = null
    
    interface OnLanguageSelectedListener {
        fun onLanguageSelected(languageCode: Locale)
    }
    
    fun setListener(listener: OnLanguageSelectedListener) {
        this.listener = listener
    }
    
    /**
     * selectedPosition is not reset here, so after the list is replaced it still holds the old
     * index until setSelectedLanguage is called again.
     */
    fun setLanguages(languages: List<Locale>) {
        this.languages.clear()
        this.languages.addAll(languages)
        notifyDataSetChanged()
    }
    
    fun setSelectedLanguage(selectLangCode: Locale) {
        val previousPosition = selectedPosition
        // indexOf compares with Locale equality, and a locale that is not in the list gives -1,
        // which clears the highlight; for example, moving from 2 to 5 rebinds rows 2 and 5.
        selectedPosition = languages.indexOf(selectLangCode)
        
        // Notify changes for both old and new selection
        if (previousPosition >= 0) {
            notifyItemChanged(previousPosition)
        }
        if (selectedPosition >= 0) {
            notifyItemChanged(selectedPosition)
        }
    }
    
    fun getSafeSelectedPosition(): Int {
        // Falls back to the first row when nothing is selected, and still returns 0 when the list
        // is empty.
        return if (selectedPosition == -1) 0 else selectedPosition
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_lang_sel, parent, false)

        ViewCompat.setAccessibilityDelegate(view, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(
                host: View,
                info: AccessibilityNodeInfoCompat
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // 关键：清空 CollectionItemInfo
                info.setCollectionItemInfo(null)
            }

            override fun sendAccessibilityEvent(host: View, eventType: Int) {
                super.sendAccessibilityEvent(host, eventType)
                if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                    // When focus reaches the last fully visible item, scroll the next one into view
                    val recyclerView = host.parent as? RecyclerView ?: return
                    val layoutManager = recyclerView.layoutManager
                    val linearLayoutManager = layoutManager as? LinearLayoutManager ?: return
                    val position = recyclerView.getChildAdapterPosition(host)
                    if (position == RecyclerView.NO_POSITION) {
                        return
                    }
                    // The last item has no following row to reveal.
                    if (position < itemCount - 1) {
                        val lastCompletelyVisibleItemPosition =
                            linearLayoutManager.findLastCompletelyVisibleItemPosition()
                        if (position >= lastCompletelyVisibleItemPosition) {
                            val targetViewHeight =
                                linearLayoutManager.getDecoratedMeasuredHeight(host)
                            // scrollToPositionWithOffset puts the top of the next row this far
                            // from the list's top, so it ends flush with the bottom if it matches
                            // the focused row's height; for example, an 800px list with 100px rows
                            // puts the next row at 700 to 800.
                            val offset = (recyclerView.height - targetViewHeight).coerceAtLeast(0)
                            linearLayoutManager.scrollToPositionWithOffset(position + 1, offset)
                        }

                    }
                }
            }
        })
        return LanguageViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
        holder.bind(languages[position], position)
    }
    
    override fun getItemCount(): Int = languages.size
    
    inner class LanguageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameView: TextView = itemView.findViewById(R.id.tv_lang)
        private val checkedView: View = itemView.findViewById(R.id.iv_checked)
        
        fun bind(langCodeStr: Locale, position: Int) {
            itemView.isSelected = position == selectedPosition

            if (position == selectedPosition) {
                itemView.background = ResourcesCompat.getDrawable(
                    itemView.context.resources,
                    R.drawable.bg_language_selected_item,
                    itemView.context.theme
                )
                checkedView.visibility = View.VISIBLE
            } else {
                // Rows are recycled, so the highlight must be cleared explicitly or a reused row
                // would keep it.
                itemView.background = null
                checkedView.visibility = View.GONE
            }
            // The click handler is reattached on every bind, so a recycled view reports the locale
            // it currently shows.
            itemView.debounceClick { v ->
                notifyListener(langCodeStr, v)
            }
            val displayName = langCodeStr.getDisplayName(langCodeStr);
            nameView.text = displayName
        }
        private fun notifyListener(locale: Locale, view: View) {
            // If no listener has been set, the click has no effect.
            listener?.onLanguageSelected(locale)
        }
    }
}
