/*
 * Shows the user's cloned voices as a list, with an empty-state view and a clone count in the
 * title-bar subtitle. initViews sets the title, wires both buttons to the view model and builds
 * the list adapter. setupListeners collects the view model's two state flows, feeding the adapter
 * and the subtitle. The voice-list collector touches the lateinit adapter, so initViews must have
 * run before the first list arrives, or the access throws.
 */
package com.solviria.feature.valnetro.impl.page.myvoice

import android.view.View
import app.binding.LayoutBindingAdapter
import com.solviria.app.core.extensions.collectFlow
import com.solviria.app.core.extensions.throttleClick
import com.solviria.feature.valnetro.api.model.MyVoiceItemUiState
import com.solviria.feature.valnetro.impl.BR
import com.solviria.feature.valnetro.impl.R
import com.solviria.feature.valnetro.impl.base.ValneTroBaseVMActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.synerel.list.util.addColorDivider
import valnetro.databinding.MyVoicesBinding
import ui.list.BaseViewHolder
import app.image.source.NavigationUiState

class MyVoicesActivity : ValneTroBaseVMActivity<MyVoicesBinding, MyVoicesViewModel>(R.layout.activity_my_voices) {

    /**
     * Assigned only in initRecyclerView.
     */
    private lateinit var myVoicesAdapter: LayoutBindingAdapter<MyVoiceItemUiState>

    override fun getBindingVariableId(): Int = BR.viewModel

    override fun setupListeners() {
        // The flow starts as an empty list, so the empty layout can show before the repository
        // emits. Exactly one of emptyLayout and contentLayout is visible at a time.
        collectFlow(viewModel.voicesState) { list ->
            val voices = list
            binding.emptyLayout.visibility = if (voices.isEmpty()) View.VISIBLE else View.GONE
            binding.contentLayout.visibility = if (voices.isEmpty()) View.GONE else View.VISIBLE
            // The adapter gets its own mutable copy, not the flow's list.
            myVoicesAdapter.setItems(voices.toMutableList())
        }
        // countDesc is "(used/limit)", such as "(2/5)", or an empty string when there is no limit,
        // which clears the subtitle.
        collectFlow(viewModel.cloneCountState) {
            titleBar.setSubtitleText(it.countDesc)
        }
    }

    override fun initViews() {
        titleBar.setTitleText(com.solviria.app.resource.R.string.str_my_voice__my_voices)
        // Both buttons end in the same add-voice flow in the view model.
        bindCloneVoiceClick()
        bindClickListeners()
    }

    private fun bindClickListeners() {
        bindAddVoicesClick()
        initRecyclerView()
    }

    private fun bindAddVoicesClick() {
        // The activity is passed as both the lifecycle owner and the context.
        binding.addVoicesLayout.throttleClick { view: View ->
            viewModel.onAddVoicesClicked(this, this)
        }
    }

    private fun bindCloneVoiceClick() {
        binding.cloneVoiceBtn.throttleClick { view: View ->
            viewModel.onCloneVoicesClicked(this, this)
        }
    }

    private fun initRecyclerView() {
        val context = binding.myVoicesRecyclerView.context
        // The adapter is configured before it is stored or attached.
        myVoicesAdapter = LayoutBindingAdapter<MyVoiceItemUiState>().also { configureAdapter(it) }
        binding.myVoicesRecyclerView.layoutManager = LinearLayoutManager(context)
        // The adapter is set on the value that addColorDivider returns.
        binding.myVoicesRecyclerView.addColorDivider(
                context.resources.getColor(com.solviria.app.core.R.color.reader_common_divider_color),
                orientation = LinearLayoutManager.VERTICAL,
                lineWidth = resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_0_5),
                margin = resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_18)
            ).adapter = myVoicesAdapter
    }

    private fun configureAdapter(adapter: LayoutBindingAdapter<MyVoiceItemUiState>) {
        // Each row inflates item_my_voices and binds its item to the BR.uiState variable.
        adapter.configure(R.layout.item_my_voices, BR.uiState)
        // The lambda's receiver is the row's view holder, which is passed on with its item.
        adapter.setOnConvert { item ->
            bindVoiceItem(this, item)
        }
    }

    private fun bindVoiceItem(holder: BaseViewHolder, item: MyVoiceItemUiState) {
    }

    companion object {
        /**
         * Builds a navigation target that points to this activity class.
         */
        fun navigationState(): NavigationUiState {
            return NavigationUiState(MyVoicesActivity::class.java)
        }
    }

}
