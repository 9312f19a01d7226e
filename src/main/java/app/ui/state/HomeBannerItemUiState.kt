/*
 * Holds one home banner's image, link and text, and forwards its clicks.
 */
package app.ui.state

import app.ui.binding.ImageResData

data class HomeBannerItemUiState(
    val imageResData: ImageResData,
    val link:String,
    val description:String,
    val onBannerClickAction: (uiState:HomeBannerItemUiState) -> Unit,
    val onCloseClickAction: () -> Unit
) {

  /**
   * Passes this state, so one shared callback can tell which banner was clicked.
   */
  fun onBannerClick(){
    onBannerClickAction(this)
  }

  fun onCloseClick(){
    onCloseClickAction()
  }
}
