/*
 * Lists error options as checkable rows that toggle on tap, keeps the selected row indexes in
 * selectedPositions and redraws every row after each change. Each row shows a checked or unchecked
 * icon and a background tint, and it reports itself to accessibility services as a checkbox.
 * getSelectedOptions maps the stored indexes back to options when the caller collects the result.
 */
package com.solviria.app.reader.widget

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.core.content.ContextCompat
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.reader.R
import app.reader.databinding.ErrorOptionBinding

class OptionCommitAdapter(
    private val onItemClick: (TtsErrorCommitDialog.ErrorOption) -> Unit = {}
) : RecyclerView.Adapter<OptionCommitAdapter.OptionViewHolder>() {

    // Holds row indexes, not options, and assigning options does not clear it, so indexes picked
    // earlier stay selected against a newly set list.
    private val selectedPositions = mutableSetOf<Int>()
    @SuppressLint("NotifyDataSetChanged")
    var options: List<TtsErrorCommitDialog.ErrorOption> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int {
        return options.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = ErrorOptionBinding.inflate(inflater, parent, false)
        return OptionViewHolder(binding)
    }

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        holder.bind(options[position], position)
    }

    inner class OptionViewHolder(
        private val binding: ErrorOptionBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        init {
            binding.root.setOnClickListener {
                // adapterPosition is read at click time because the listener is attached once per
                // holder, while the holder is rebound to other rows.
                val position = adapterPosition
                // 处理点击事件
                if (position != RecyclerView.NO_POSITION) {
                    // 处理多选状态
                    if (selectedPositions.contains(position)) {
                        selectedPositions.remove(position)
                    } else {
                        selectedPositions.add(position)
                    }

                    // 刷新全部项
                    this@OptionCommitAdapter.notifyDataSetChanged()

                    // The callback runs after the toggle, so a call to getSelectedOptions from
                    // inside it already reflects this tap.
                    onItemClick(options[position])
                }
            }
        }

        fun bind(option: TtsErrorCommitDialog.ErrorOption, position: Int) {
            val isSelected = selectedPositions.contains(position)

            // 设置文本
            binding.label.text = option.name

            // 设置选中指示器的视觉状态
            binding.icon.setImageResource(
                if(isSelected)
                    R.drawable.ic_checked
                else
                    R.drawable.ic_not_check
            )

            // 设置背景颜色（可选）
            binding.root.setBackgroundColor(
                if (isSelected) {
                    ContextCompat.getColor(binding.root.context, R.color.reader_tts_error_commit_item_selected_bg)
                } else {
                    Color.TRANSPARENT
                }
            )

            // 设置无障碍状态
            binding.root.isSelected = isSelected

            // A new delegate is installed on each bind and captures that bind's isSelected, so the
            // reported checked state matches the row after every refresh.
            ViewCompat.setAccessibilityDelegate(
                binding.root,
                object : AccessibilityDelegateCompat() {
                    override fun onInitializeAccessibilityNodeInfo(
                        host: View,
                        info: AccessibilityNodeInfoCompat
                    ) {
                        super.onInitializeAccessibilityNodeInfo(host, info)
                        info.className = CheckBox::class.java.name
                        info.isCheckable = true
                        info.isChecked = isSelected

                    }
                }
            )
        }
    }

    // mutableSetOf keeps insertion order, so results follow the order in which rows were tapped,
    // not list order; indexes past the end of options are dropped.
    fun getSelectedOptions(): List<TtsErrorCommitDialog.ErrorOption> {
        return selectedPositions.mapNotNull { position ->
            options.getOrNull(position)
        }
    }
}
