// Stand-in for SmartViewPager2Adapter (com.smart.adapter), which no registry serves: only the
// members the project uses (ui/banner/BannerBuilder), written from its caller.
package com.smart.adapter.indicator

/** The shape of a banner's page indicator. */
enum class SmartIndicator { CIRCLE }
