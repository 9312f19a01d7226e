/*
 * Pairs a home section with its visibility flag; normalization appends any missing sections from
 * defaultSections, all visible, in this order.
 */
package com.solviria.app.page.home.uistate

data class HomeSectionConfig(
  val section: HomeManagedSection,
  val isVisible: Boolean,
) {
  companion object {
    val defaultSections: List<HomeSectionConfig> = listOf(
      HomeSectionConfig(HomeManagedSection.RESUME_READING, true),
      HomeSectionConfig(HomeManagedSection.CLASSICS, true),
      HomeSectionConfig(HomeManagedSection.READING_STATS, true),
    )
  }
}
