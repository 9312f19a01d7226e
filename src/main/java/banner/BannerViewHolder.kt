/*
 * Binds one banner UI state to its data-binding layout. When the item's description is blank, the
 * image's content description falls back to a string resource.
 */
package banner

import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.resource.R
import app.binding3.BannerItemBinding
import app.ui.state.HomeBannerItemUiState

class BannerViewHolder(private val binding: BannerItemBinding) : RecyclerView.ViewHolder(binding.root) {
    fun bind(item: HomeBannerItemUiState) {
        binding.item = item
        binding.bannerImage.contentDescription = item.description.ifBlank { binding.root.context.getString(R.string.str_a11y_promotion) }
        // Runs the bindings at once so the view shows this item before it is drawn, not on the
        // next frame.
        binding.executePendingBindings()
    }
}
