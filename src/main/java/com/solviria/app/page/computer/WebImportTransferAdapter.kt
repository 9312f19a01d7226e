/*
 * Shows web import transfers in a RecyclerView, matching rows by transferId and rebinding only
 * what changed. TransferDiffCallback turns each content change into a ChangePayload, and
 * onBindViewHolder passes every payload to TransferViewHolder.bindPayload. Progress or meta
 * changes touch just the progress bar or the title, while other changes fall back to a full
 * data-binding bind. Each holder keeps the last item it bound, so a row click can call the retry
 * callback for items whose canRetry is set.
 */
package com.solviria.app.page.computer

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.binding3.WebImportTransferBinding
import app.transfer.ui.WebImportTransferUiState

class WebImportTransferAdapter(
    private val onRetryClick: (WebImportTransferUiState) -> Unit
) : ListAdapter<WebImportTransferUiState, WebImportTransferAdapter.TransferViewHolder>(TransferDiffCallback) {

    /**
     * Progress and Meta each update one view and ProgressMeta updates both, while Status and Full
     * both lead to a full bind.
     */
    private enum class ChangePayload {
        Progress,
        Meta,
        ProgressMeta,
        Status,
        Full
    }

    private object TransferDiffCallback : DiffUtil.ItemCallback<WebImportTransferUiState>() {
        override fun areItemsTheSame(
            oldItem: WebImportTransferUiState,
            newItem: WebImportTransferUiState
        ): Boolean {
            return oldItem.transferId == newItem.transferId
        }

        override fun areContentsTheSame(
            oldItem: WebImportTransferUiState,
            newItem: WebImportTransferUiState
        ): Boolean {
            // Any difference found by the state's equals marks the row as changed, and DiffUtil
            // then asks getChangePayload for it.
            return oldItem == newItem
        }

        // Picks the narrowest rebind needed; name or icon changes and status flips rebind everything
        override fun getChangePayload(
            oldItem: WebImportTransferUiState,
            newItem: WebImportTransferUiState
        ): Any? {
            if (oldItem.fileName != newItem.fileName) return ChangePayload.Full
            if (oldItem.fileIconRes != newItem.fileIconRes) return ChangePayload.Full
            if (oldItem.showProgress != newItem.showProgress ||
                oldItem.showSuccessIcon != newItem.showSuccessIcon ||
                oldItem.showFailedIcon != newItem.showFailedIcon ||
                oldItem.canRetry != newItem.canRetry
            ) {
                return ChangePayload.Status
            }

            // Example: progress going from 40 to 55 with the same meta yields Progress, so only
            // the bar is updated.
            val progressChanged = oldItem.progress != newItem.progress
            val metaChanged = oldItem.fileMeta != newItem.fileMeta
            // When neither progress nor meta differs, the change lies in a field not checked here,
            // so the row is fully rebound.
            return when {
                progressChanged && metaChanged -> ChangePayload.ProgressMeta
                progressChanged -> ChangePayload.Progress
                metaChanged -> ChangePayload.Meta
                else -> ChangePayload.Full
            }
        }
    }

    class TransferViewHolder(
        private val binding: WebImportTransferBinding,
        private val onRetryCallback: (WebImportTransferUiState) -> Unit,
    ) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Read by the click listener set once in init, and every bind path updates it so a click
         * sees the newest state.
         */
        private var boundItem: WebImportTransferUiState? = null

        init {
            binding.root.setOnClickListener {
                val item = boundItem ?: return@setOnClickListener
                // Taps on rows that cannot be retried are ignored.
                if (!item.canRetry) return@setOnClickListener
                onRetryCallback(item)
            }
        }

        private fun bindMeta(item: WebImportTransferUiState) {
            // fileMeta is resolved with the row's context into the title text.
            binding.titleText.text = item.fileMeta.resolve(binding.root.context)
        }

        fun bind(item: WebImportTransferUiState) {
            boundItem = item
            binding.viewModel = item
            binding.iconSecond.setImageResource(item.fileIconRes)
            // Runs pending bindings now, so a recycled row shows the new item in this frame and
            // not the next.
            binding.executePendingBindings()
        }

        fun bindPayload(item: WebImportTransferUiState, payload: Any) {
            // Any payload that is not a ChangePayload is treated as Full.
            val changePayload = payload as? ChangePayload ?: ChangePayload.Full
            when (changePayload) {
                ChangePayload.Progress -> {
                    boundItem = item
                    binding.progress.progress = item.progress
                }

                ChangePayload.Meta -> {
                    boundItem = item
                    bindMeta(item)
                }

                ChangePayload.ProgressMeta -> {
                    boundItem = item
                    binding.progress.progress = item.progress
                    bindMeta(item)
                }

                ChangePayload.Status, ChangePayload.Full -> bind(item)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransferViewHolder {
        val binding = WebImportTransferBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // Each holder gets the adapter's retry callback.
        return TransferViewHolder(binding, onRetryClick)
    }

    override fun onBindViewHolder(holder: TransferViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onBindViewHolder(
        holder: TransferViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        if (payloads.isEmpty()) {
            // No payloads means a full bind, the same as in the two-argument overload.
            holder.bind(getItem(position))
            return
        }
        // Every payload is applied in order, so updates that merge before a bind are all shown.
        val item = getItem(position)
        payloads.forEach { holder.bindPayload(item, it) }
    }
}
