package org.readium.r2.navigator.txt

import org.readium.r2.shared.publication.Locator

internal class PaginationForwarder(
  private val fragment: TxtNavigatorFragment<*, *>,
) : PageChangeListener {
  /**
   * The page-change event goes to the PageChangeListener default first and then to the fragment's optional
   * listener.
   */
  override fun onPageChanged(
    pageIndex: Int,
    totalPages: Int,
    locator: Locator,
  ) {
    super.onPageChanged(pageIndex, totalPages, locator)
    fragment.paginationListener?.onPageChanged(pageIndex, totalPages, locator)
  }
}
