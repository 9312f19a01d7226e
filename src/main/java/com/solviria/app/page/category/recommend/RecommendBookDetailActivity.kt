/*
 * Shows the detail screen for a recommended book: the RecommendBookInfo passed in the launching
 * intent goes to the view model, whose LiveData streams then drive the screen. Each book emission
 * reloads the cover through Glide. A loaded cover is also blurred twice into a backdrop behind it.
 * Add-to-shelf states are mapped to display data for two LoadingButtonView instances. Throttled
 * clicks go back to the view model, and a separate enabled flag switches both buttons on or off
 * together.
 */
package com.solviria.app.page.category.recommend

import android.os.Bundle
import android.view.View
import jp.wasabeef.blurry.Blurry as Blur
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.utils.BitmapUtils
import com.solviria.app.core.utils.GlideImageLoader
import com.solviria.app.core.utils.SystemBarsUtils
import com.solviria.app.data.model.domain.book.RecommendBookInfo
import com.solviria.app.page.book.detail.openlibrary.uistate.BookDetailUiState
import com.solviria.app.page.book.detail.openlibrary.uistate.BookDetailUiState.AddState
import com.solviria.app.page.category.recommend.widget.LoadingButtonView.LoadingButtonViewData
import app.binding3.RecommendDetailBaseBinding
import app.log.ReaderLogger
import app.image.source.NavigationUiState
import app.ui.state.HomeRecommendBookUiState

/**
 * 推荐书籍详情页
 */
class RecommendBookDetailActivity :
    BaseVMActivity<RecommendDetailBaseBinding, BookRecommendDetailViewModel>(R.layout.activity_recommend_book_detail) {

  override fun getBindingVariableId(): Int = 49

  override fun setupListeners() {
    // The safe cast gives null when the extra is missing or is not a RecommendBookInfo, and that
    // null is still stored in the view model.
    val recommendBook =
      intent.getSerializableExtra("book_detail_info") as? RecommendBookInfo
    // The book is assigned before initBookListDataFlow runs, and observers are attached only after
    // both calls.
    viewModel.bookInfo = recommendBook
    viewModel.initBookListDataFlow()
    observeViewModel()
  }

  override fun isImmersiveMode() = true
  override fun getStatusBarColor(): Int {
    return resources.getColor(R.color.colorPrimary)
  }

  override fun initViews() {
    titleBar.visibility = View.GONE
    // The dimension is read in pixels and toInt drops the fraction, so 29.6 px becomes 29 px of
    // bottom padding.
    SystemBarsUtils.setBottomPadding(
      binding.bottomContainer,
      resources.getDimension(com.solviria.app.core.R.dimen.dp_29)
        .toInt()
    )
    SystemBarsUtils.setBarColors(
      this,
      resources.getColor(R.color.colorPrimary),
      resources.getColor(R.color.colorPrimary)
    )

  }

  private fun setActionButtonsEnabled(enabled: Boolean) {
    binding.startReading.isEnabled = enabled
    binding.addToBookshelfView.isEnabled = enabled
  }

  /**
   * Runs on every bookListLiveData emission, so each emission reloads the cover and redoes the
   * blur.
   */
  private fun loadCoverImage(bookInfoUiState: HomeRecommendBookUiState) {

    ReaderLogger.debug(logTag, "loadCover!")
    val coverState = bookInfoUiState.uiState
    // On a load failure the callback is empty, so coverView keeps whatever it showed before.
    GlideImageLoader.loadImage(
      context = this@RecommendBookDetailActivity,
      imageResource = coverState.imageRes,
      imageView = binding.coverIv,
      placeholder = coverState.placeholder,
      error = coverState.error,
      onLoadFailed = { },
      onLoadSuccess = { drawable ->
        ReaderLogger.debug(logTag, "loadCover:success!")
        drawable?.let {
          ReaderLogger.debug(logTag, "loadCover:initBlurView!")
          val bitmap = BitmapUtils.drawableToBitmap(it)
          ReaderLogger.debug(logTag, "loadCover:initBlurView!w=${bitmap.width} h=${bitmap.height}")
          // The bitmap is blurred once by BitmapUtils, and then Blurry blurs that result again
          // with radius 25 after downsampling by a factor of 10.
          val newBitmap = BitmapUtils.blur(bitmap)
          ReaderLogger.debug(logTag, "loadCover:initBlurView222!newBitmap w=${newBitmap.width} h=${newBitmap.height}")
          Blur.with(this@RecommendBookDetailActivity)
            .radius(25)
            .sampling(10)
            .from(newBitmap).into(binding.coverView)
        }
      }
    )
  }

  /**
   * Only ADDING_TO_BOOKSHELF shows the spinner, and only ADDED_CONVERT_SUCCESS switches the label
   * to the already-added text. Every other state falls back to the plain add label, and all
   * branches share the same colours.
   */
  private fun bookshelfButtonState(state: BookDetailUiState.AddState): LoadingButtonViewData {
    return when (state) {
      AddState.ADDING_TO_BOOKSHELF -> {
        LoadingButtonViewData(
          isLoading = true,
          textId = R.string.str_add_to_library,
          bgColor = R.color.colorPrimary2,
          indicatorColorAndTxtColor = R.color.color007BA7,
        )
      }

      AddState.ADDED_CONVERT_SUCCESS -> {
        LoadingButtonViewData(
          isLoading = false,
          textId = com.solviria.app.resource.R.string.str_add_to_shelf_already,
          bgColor = R.color.colorPrimary2,
          indicatorColorAndTxtColor = R.color.color007BA7,
        )
      }

      else -> {
        LoadingButtonViewData(
          isLoading = false,
          textId = R.string.str_add_to_library,
          bgColor = R.color.colorPrimary2,
          indicatorColorAndTxtColor = R.color.color007BA7,
        )
      }
    }
  }

  /**
   * The read button also takes an AddState, with the spinner shown only for ADDING_TO_BOOKSHELF.
   * Its label and colours are the same in both branches.
   */
  private fun readButtonState(state: BookDetailUiState.AddState): LoadingButtonViewData {
    return when (state) {
      AddState.ADDING_TO_BOOKSHELF -> {
        LoadingButtonViewData(
          isLoading = true,
          textId = com.solviria.app.resource.R.string.str_start_reading,
          bgColor = R.color.color26409DDF,
          indicatorColorAndTxtColor = com.solviria.app.core.R.color.core_color_white,
        )
      }

      else -> {
        LoadingButtonViewData(
          isLoading = false,
          textId = com.solviria.app.resource.R.string.str_start_reading,
          bgColor = R.color.color26409DDF,
          indicatorColorAndTxtColor = com.solviria.app.core.R.color.core_color_white,
        )
      }
    }
  }

  private fun observeViewModel() {
    // Observers are tied to this activity's lifecycle, so updates stop once it is destroyed.
    viewModel.bookListLiveData.observe(this) {
      ReaderLogger.debug(logTag, "setupObserver:currentBookDetailUiState!")
      loadCoverImage(it)
    }
    viewModel.addToShelfLiveData.observe(this) { state ->
      binding.addToBookshelfView.bind(bookshelfButtonState(state))
    }
    viewModel.startReadLiveData.observe(this) { state ->
      binding.startReading.bind(readButtonState(state))
    }
    binding.addToBookshelfView.throttleClick { viewModel.clickAddToMyLibrary() }
    binding.startReading.throttleClick { viewModel.clickStartReading() }
    // The enabled flag is applied separately from the loading data, so a button can show its
    // spinner while still enabled, or its label while disabled.
    viewModel.buttonEnabled.observe(this) {
      setActionButtonsEnabled(it)
    }
  }

  companion object {
    /**
     * The bundle key must match the one read in setupListeners, or the screen receives a null
     * book.
     */
    fun createIntent(recommendBook: RecommendBookInfo): NavigationUiState {
      val bundle = Bundle()
      bundle.putSerializable("book_detail_info", recommendBook)
      return NavigationUiState(RecommendBookDetailActivity::class.java, bundle)
    }
  }
}
