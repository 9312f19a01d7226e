/*
 * Base for the traditional search result tabs. It shows a loading skeleton over one recycler view,
 * then fills it with book cards from the parent search fragment's view model. initViews asks the
 * subclass for its ConcatAdapter and passes it, with the shared skeleton header, to a skeleton
 * switcher that starts hidden. initListeners maps Loading to showSkeleton, and ShowSearchBookItems
 * to hideSkeleton followed by the subclass's renderState. Subclasses build card adapters with
 * createListAdapter, whose standaloneSection flag picks margins, colors and corner shapes. The
 * skeletonVisible flag stops show and hide from running twice in a row.
 */
package com.solviria.app.page.search.normal.fragment.result.traditional

import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.updateLayoutParams
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.ConcatAdapter
import app.binding.LayoutBindingAdapter
import app.binding3.CardListItemBinding
import app.binding3.CardTextBinding
import app.binding3.LabelCardBindingBase
import app.binding3.SearchBookBaseBinding
import app.search.ui.SearchBookItemUiState as CardViewModel
import app.search.ui.SearchState
import app.search.result.SearchSectionHeaderAdapter
import skeletonview.AdapterSwitcher
import com.google.android.material.card.MaterialCardView
import com.solviria.app.R
import com.solviria.app.core.base.fragment.BaseFragment
import com.synerel.list.util.setLinearLayoutManagerWithScrollControl
import com.synerel.list.util.setupHeaderFooterAdapter
import skeleton.SkeletonSwitcher

internal abstract class TraditionalResultTabFragment : BaseFragment<SearchBookBaseBinding>(R.layout.fragment_traditional_search_result_list) {

    /**
     * Set in initViews; showSkeleton or hideSkeleton before that would throw.
     */
    private lateinit var skeletonScreen: AdapterSwitcher
    /**
     * Mirrors whether the skeleton is showing, so show() and hide() each run only on a real
     * change.
     */
    private var skeletonVisible = false

    protected open val skeletonLayout: Int = R.layout.item_skeleton_search_result_section

    /**
     * One instance serves two roles: the subclass puts it first in its ConcatAdapter, and the
     * switcher uses it as its header.
     */
    private val skeletonHeaderAdapter = SearchSectionHeaderAdapter()

    override fun initListeners() {
        // Observed with the view lifecycle, so updates stop when the view is destroyed; states
        // other than these two leave the screen as it is.
        viewModel.uiState.observe(viewLifecycleOwner) { state ->
            when (state) {
                is SearchState.Loading -> showSkeleton()
                is SearchState.ShowSearchBookItems -> {
                    // The skeleton is hidden before rendering, so the new items land in the
                    // content adapter the user will see.
                    hideSkeleton()
                    renderState(state)
                }
                else -> Unit
            }
        }
    }

    override fun initViews() {
        // With no item animator, replacing whole lists on every state redraws without change
        // animations.
        viewBinding.searchBookRecyclerView.itemAnimator = null
        val contentAdapter = createConcatAdapter(skeletonHeaderAdapter)
        viewBinding.searchBookRecyclerView.adapter = contentAdapter
        // Runs before the skeleton is built; subclasses may override it to re-enable refresh or
        // load-more.
        configureRefresh()
        skeletonScreen = SkeletonSwitcher.Builder(viewBinding.searchBookRecyclerView)
            .headerAdapter(skeletonHeaderAdapter)
            .contentAdapter(contentAdapter)
            .frozen(false)
            .shimmerEnabled(true)
            .itemCount(spanCount)
            .layoutResId(skeletonLayout)
            .build()
        // Setting the flag first makes hideSkeleton really call hide(), so the view starts on
        // content with the flag reading false.
        skeletonVisible = true
        hideSkeleton()
    }

    protected open fun configureRefresh() {
        viewBinding.refreshLayout.setEnableRefresh(false)
        viewBinding.refreshLayout.setEnableLoadMore(false)
    }

    /**
     * Number of placeholder items the skeleton shows.
     */
    protected abstract val spanCount: Int

    /**
     * Resolved on every access through the parent, not cached.
     */
    protected val viewModel: TraditionalSearchResultViewModel
        get() = parentSearchFragment.searchResultViewModel

    /**
     * requireParentFragment throws when there is no parent, and the cast fails if the parent is
     * another fragment type.
     */
    protected val parentSearchFragment: TraditionalSearchResultFragment
        get() = requireParentFragment() as TraditionalSearchResultFragment

    protected abstract fun createConcatAdapter(skeletonHeaderAdapter: SearchSectionHeaderAdapter): ConcatAdapter

    protected abstract fun renderState(state: SearchState.ShowSearchBookItems)

    protected abstract fun clearResults()

    protected fun createListAdapter(standaloneSection: Boolean): LayoutBindingAdapter<CardViewModel> {
        // setOnConvert runs on every bind, so every setting below is reapplied each time and
        // overrides whatever a recycled view kept.
        return viewBinding.searchBookRecyclerView.setLinearLayoutManagerWithScrollControl().setupHeaderFooterAdapter<CardViewModel>(false) {
            configure(R.layout.item_search_result_book, 54)
            setOnConvert { item ->
                val cardBinding = getBinding<CardListItemBinding>() ?: return@setOnConvert

                if (standaloneSection) {
                    val sideMargin = resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_0)
                    cardBinding.secondCard.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                        marginStart = sideMargin
                        marginEnd = sideMargin
                    }
                } else {
                    // Embedded sections tint the second and third cards with page background
                    // colors.
                    val context = cardBinding.root.context
                    cardBinding.secondCard.setCardBackgroundColor(
                        ContextCompat.getColor(context, com.solviria.app.core.R.color.core_color_page_bg2)
                    )
                    cardBinding.thirdCard.setCardBackgroundColor(
                        ContextCompat.getColor(context, com.solviria.app.core.R.color.core_color_card_page_bg_5)
                    )
                }

                // lastItemPosition is itemCount minus 1; with no bound adapter it is -1, so no
                // item counts as last.
                applyItemShape(
                    itemBinding = cardBinding,
                    standaloneSection = standaloneSection,
                    itemPosition = bindingAdapterPosition,
                    lastItemPosition = (bindingAdapter?.itemCount ?: 0) - 1
                )

                // The title is kept to one line, and its top margin is dp_21 when the online
                // source count shows and dp_10 otherwise.
                cardBinding.titleText.maxLines = 1
                cardBinding.titleText.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                    topMargin = resources.getDimensionPixelSize(
                        if (item.showOnlineSourceCount) com.solviria.app.core.R.dimen.dp_21 else com.solviria.app.core.R.dimen.dp_10
                    )
                }

                val contentLayout = cardBinding.contentLayout
                contentLayout.setItemSpacing(
                    contentLayout.resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_6)
                )
                // A recycled view may still hold labels from its previous item, so they are
                // removed before new ones are added.
                contentLayout.clearItems()

                // The size label is added only when present, and before the type labels, so it
                // always comes first.
                item.fileSizeLabel?.let { sizeLabel ->
                    val labelBinding = DataBindingUtil.inflate<LabelCardBindingBase>(
                        layoutInflater,
                        R.layout.view_book_file_size_label,
                        contentLayout,
                        false
                    )
                    applyLabelStyle(labelBinding.labelCardView)
                    // In embedded sections the label background matches the third card's color.
                    if (!standaloneSection) {
                        labelBinding.labelCardView.setCardBackgroundColor(
                            ContextCompat.getColor(labelBinding.root.context, com.solviria.app.core.R.color.core_color_card_page_bg_5)
                        )
                    }
                    labelBinding.labelTv.text = sizeLabel.resolve(contentLayout.context)
                    contentLayout.addItem(labelBinding.root)
                }

                // One label per entry, in list order; an empty list adds none.
                item.fileTypeLabelList.forEach { typeLabel ->
                    val labelBinding = DataBindingUtil.inflate<CardTextBinding>(
                        layoutInflater,
                        R.layout.view_book_file_type_label,
                        contentLayout,
                        false
                    )
                    applyLabelStyle(labelBinding.cardView)
                    if (!standaloneSection) {
                        labelBinding.cardView.setCardBackgroundColor(
                            ContextCompat.getColor(labelBinding.root.context, com.solviria.app.core.R.color.core_color_card_page_bg_5)
                        )
                    }
                    labelBinding.textView.text = typeLabel.resolve(contentLayout.context)
                    contentLayout.addItem(labelBinding.root)
                }
            }
        }
    }

    /**
     * Every label gets the dp_6 corner radius and a fixed dp_18 height.
     */
    private fun applyLabelStyle(labelCardView: MaterialCardView) {
        labelCardView.radius = resources.getDimension(com.solviria.app.core.R.dimen.dp_6)
        labelCardView.updateLayoutParams {
            height = resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_18)
        }
    }

    // Standalone sections round the outer corners of their first and last items; all other corners use the smaller radius.
    private fun applyItemShape(
        itemBinding: CardListItemBinding,
        standaloneSection: Boolean,
        itemPosition: Int,
        lastItemPosition: Int
    ) {
        // Example for a standalone list of 3 items: item 0 gets mainRadius on its top corners,
        // item 2 on its bottom corners, and item 1 gets middleRadius all round. A single item gets
        // mainRadius on all four corners. Non-standalone items always get middleRadius.
        val mainRadius = resources.getDimension(com.solviria.app.core.R.dimen.dp_16)
        val middleRadius = resources.getDimension(com.solviria.app.core.R.dimen.dp_0)
        itemBinding.secondCard.apply {
            // toBuilder keeps the card's other shape settings and changes only the four corner
            // sizes.
            shapeAppearanceModel = shapeAppearanceModel.toBuilder()
                .setTopLeftCornerSize(if (standaloneSection && itemPosition == 0) mainRadius else middleRadius)
                .setTopRightCornerSize(if (standaloneSection && itemPosition == 0) mainRadius else middleRadius)
                .setBottomRightCornerSize(
                    when {
                        standaloneSection && itemPosition == lastItemPosition -> mainRadius
                        else -> middleRadius
                    }
                )
                .setBottomLeftCornerSize(
                    when {
                        standaloneSection && itemPosition == lastItemPosition -> mainRadius
                        else -> middleRadius
                    }
                )
                .build()
        }
    }

    /**
     * Ends any load-more in progress and resets the no-more-data state, so the next results start
     * paging afresh.
     */
    private fun showSkeleton() {
        viewBinding.refreshLayout.finishLoadMore()
        viewBinding.refreshLayout.setEnableLoadMore(false)
        viewBinding.refreshLayout.setNoMoreData(false)
        // Old results are emptied first, so the next ShowSearchBookItems fills blank sections.
        clearResults()
        // Returns to the top, so a new search is not shown scrolled partway down.
        viewBinding.searchBookRecyclerView.scrollToPosition(0)
        // Repeated Loading states show the skeleton only once.
        if (!skeletonVisible) {
            skeletonScreen.show()
            skeletonVisible = true
        }
    }

    /**
     * Does nothing when the skeleton is already hidden, so calling it on every ShowSearchBookItems
     * state is harmless.
     */
    private fun hideSkeleton() {
        if (skeletonVisible) {
            skeletonScreen.hide()
            skeletonVisible = false
        }
    }
}
