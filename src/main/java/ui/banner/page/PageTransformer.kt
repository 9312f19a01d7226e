package ui.banner.page

import androidx.viewpager2.widget.ViewPager2

/** Animates the banner's pages as they scroll (BannerBuilder.pageTransformer). */
interface PageTransformer : ViewPager2.PageTransformer
