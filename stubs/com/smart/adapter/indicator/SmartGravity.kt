// Stand-in for SmartViewPager2Adapter (com.smart.adapter), which no registry serves: only the
// members the project uses (ui/banner/BannerBuilder), written from its caller.
package com.smart.adapter.indicator

/** Where a banner's page indicator sits. */
enum class SmartGravity { CENTER_HORIZONTAL_BOTTOM }
