/*
 * Behaves the same as AnimationVisibilityListener: it hides the image during a run, then rewinds
 * the Lottie view and restores the image at the end.
 */
package com.ws.socialtransfer.activity

import android.animation.Animator
import android.view.View
import android.widget.ImageView
import com.airbnb.lottie.LottieAnimationView

/**
 * The guide activity attaches this class to the second animation on its third page, and the first
 * listener to the first animation.
 */
class AnimationVisibilityListener2(
    private val imageView: ImageView?,
    private val lottieView: LottieAnimationView?
) : Animator.AnimatorListener {
    override fun onAnimationStart(animator: Animator) {
        imageView?.visibility = View.INVISIBLE
    }
    override fun onAnimationEnd(animator: Animator) {
        lottieView?.progress = 0f
        imageView?.visibility = View.VISIBLE
    }
    override fun onAnimationCancel(animator: Animator) {}
    override fun onAnimationRepeat(animator: Animator) {}
}
