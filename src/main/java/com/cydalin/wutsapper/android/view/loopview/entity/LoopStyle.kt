package com.cydalin.wutsapper.android.view.loopview.entity

/** The page indicator drawn over a LoopViewPagerLayout. */
enum class LoopStyle {
    /** No indicator. */
    Empty
}
