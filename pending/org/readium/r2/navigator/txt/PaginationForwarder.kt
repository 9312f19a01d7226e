package org.readium.r2.navigator.txt

import org.readium.r2.shared.publication.Locator

internal class PaginationForwarder(
  private val fragment: TxtNavigatorFragment<*, *>,
) : a_2 {
  /**
   * The page-change event goes to the a_2 default first and then to the fragment's optional
   * listener.
   */
  override fun a(
    pageIndex: Int,
    totalPages: Int,
    locator: Locator,
  ) {
    super.a(pageIndex, totalPages, locator)
    fragment.paginationListener?.onPageChanged(pageIndex, totalPages, locator)
  }
}
