/*
 * Keeps a play button in step with its Lottie animation. The button hides when a run starts and
 * returns when it ends. Progress is reset to zero so the next tap replays.
 */
package com.ws.socialtransfer.activity

import android.animation.Animator
import android.view.View
import android.widget.ImageView

import com.airbnb.lottie.LottieAnimationView

/**
 * 播放时隐藏播放按钮，结束后重置动画并显示播放按钮
 */
class GuidePlayListener2(private val imageView: ImageView?, private val lottieView: LottieAnimationView?) : Animator.AnimatorListener {
    override fun onAnimationEnd(animator: Animator) {
        // Resets to the first frame so the next playAnimation starts over.
        lottieView?.progress = 0.0f
        imageView?.visibility = View.VISIBLE
    }

    override fun onAnimationStart(animator: Animator) {
        imageView?.visibility = View.INVISIBLE
    }
    override fun onAnimationCancel(animator: Animator) {

    }
    override fun onAnimationRepeat(animator: Animator) {

    }
}
