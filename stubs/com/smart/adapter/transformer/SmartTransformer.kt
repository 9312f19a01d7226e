// Stand-in for SmartViewPager2Adapter (com.smart.adapter), which no registry serves: only the
// members the project uses (ui/banner/BannerBuilder), written from its caller.
package com.smart.adapter.transformer

import androidx.viewpager2.widget.ViewPager2

/** A page animation for the banner's pager. */
interface SmartTransformer : ViewPager2.PageTransformer
