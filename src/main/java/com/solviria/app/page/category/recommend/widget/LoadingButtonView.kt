/*
 * Provides a card-shaped button with no elevation and rounded corners. It inflates a layout
 * holding a progress indicator, an icon and a message. Each call to bind swaps between a spinner
 * and a text label and recolours both from one colour resource.
 */
package com.solviria.app.page.category.recommend.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import com.google.android.material.card.MaterialCardView
import com.solviria.app.R
import app.binding3.LoadingBinding

class LoadingButtonView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null
) : MaterialCardView(context, attrs) {

  private var binding: LoadingBinding

  init {
    cardElevation = 0F
    radius = resources.getDimension(com.solviria.app.core.R.dimen.dp_14)

    // The layout is inflated with attachToRoot false and then added explicitly with addView.
    binding = DataBindingUtil.inflate(
      LayoutInflater.from(context),
      R.layout.view_button_with_loading,
      this,
      false
    )

    addView(binding.root)
  }

  fun bind(data: LoadingButtonViewData) {
    // contentDescription keeps the label even while loading, when the visible text is blanked.
    contentDescription = resources.getString(data.textId)

    binding.progressIndicator.visibility = if (data.isLoading) View.VISIBLE else View.GONE
    binding.progressIndicator.setIndicatorColor(
      ContextCompat.getColor(
        context,
        data.indicatorColorAndTxtColor
      )
    )
    // The icon is hidden on every bind, whatever the data says.
    binding.iconView.visibility = View.GONE
    binding.messageView.visibility = if (data.isLoading) View.GONE else View.VISIBLE
    binding.messageView.text = if (data.isLoading) "" else resources.getString(data.textId)
    binding.messageView.setTextColor(
      ContextCompat.getColor(
        context,
        data.indicatorColorAndTxtColor
      )
    )
    setCardBackgroundColor(ContextCompat.getColor(context, data.bgColor))
  }

  /**
   * Without explicit colours, the button uses the dark background default with white text and
   * indicator.
   */
  data class LoadingButtonViewData(
    val isLoading: Boolean,
    @StringRes val textId: Int,
    @ColorRes val bgColor: Int = com.solviria.app.core.R.color.core_color_131316,
    @ColorRes val indicatorColorAndTxtColor: Int = com.solviria.app.core.R.color.core_color_white,
  )
}
