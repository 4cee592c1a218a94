/*
 * Shows one status item, an image or a video, as a page of the display activity, with the image as
 * a still placeholder until video frames appear. `newInstance` stores path, URI, video flag and
 * media type as arguments, which the lazy properties read back. Once the view exists, `initView`
 * follows the toolbar state and calls `setupViews`, which loads the still through `loadImage` and
 * wires the video view. `playVideo` and `stopVideo` share `videoRendered` and `needsPrepare`: the
 * still is hidden only after the first frame renders, and stopping restores it. Coroutines run on
 * `job` with the IO dispatcher and switch to Main for view work.
 */
package cn.cydalin.whatsstatus.fragment

import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.PixelFormat
import android.graphics.drawable.Animatable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import cn.cydalin.whatsstatus.R
import cn.cydalin.whatsstatus.StatusesImageAndVideoDisplayActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.integration.webp.decoder.WebpDrawable
import com.bumptech.glide.integration.webp.decoder.WebpDrawableTransformation
import com.bumptech.glide.load.resource.bitmap.FitCenter

import java.util.Locale

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.android.synthetic.main.whats_status_adapter_select_image_detail_item.*
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job


import mt.cydalin.baselibrary.base.BaseRxFragment
import mt.cydalin.baselibrary.bean.events.ShowTitleEvent
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

class StatusesImageOrVideoFragment : BaseRxFragment(), CoroutineScope {
    /**
     * Set when the first video frame renders and cleared by `stopVideo`; the delayed placeholder
     * swap checks it again, so a stop within 200 ms keeps the image showing.
     */
    private var videoRendered = false
    private var isVideo = false
    /**
     * Keeps the last visibility hint so `onViewCreated` can start playback when the hint arrived
     * before the view existed.
     */
    private var userVisible = false
    private val exceptionHandler = ErrorHandler(this)
    /**
     * A var because `ErrorHandler` and `onDestroyView` both swap in a fresh `Job` after failure or
     * cancellation; otherwise later launches would be attached to a dead parent.
     */
    private var job: CompletableJob = Job()

    /**
     * Read on every launch, so new coroutines always join whichever `job` is current; they start
     * on IO and must switch to Main before touching views.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO + exceptionHandler

    /**
     * Empty until `onCreate` fills it, so errors logged earlier carry only the suffix.
     */
    private var logTag = ""

    // Logs coroutine failures and replaces the job so later coroutines can still be launched.
    private class ErrorHandler(fragment: StatusesImageOrVideoFragment)
        : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler{
        private val fragment = fragment

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            KLog.e("CoroutineError", fragment.logTag + "_error:" + Log.getStackTraceString(exception))
            fragment.job = Job()
        }
    }

    companion object {
        /**
         * A null path or URI is stored as "", so the later checks test for empty strings rather
         * than null.
         */
        fun newInstance(path: String?, uri: String?, isVideo: Boolean, mediaType: Int): StatusesImageOrVideoFragment {
            val fragment = StatusesImageOrVideoFragment()
            val bundle = Bundle()
            bundle.putString("filePath", path ?: "")
            bundle.putString("fileUri", uri ?: "")
            bundle.putBoolean("isVideo", isVideo)
            bundle.putInt("mediaType", mediaType)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Read lazily from the arguments bundle; if there are no arguments, paths default to "" and
     * `mediaType` to 1.
     */
    private val filePath: String by lazy {
        arguments?.getString("filePath", "") ?: ""
    }

    private val fileUri: String by lazy {
        arguments?.getString("fileUri", "") ?: ""
    }

    private val mediaType: Int by lazy {
        arguments?.getInt("mediaType", 1) ?: 1
    }


    /**
     * White while the title bar is shown and black while it is hidden, the same pairing the click
     * handlers apply.
     */
    private fun onShowTitleChanged(event: ShowTitleEvent) {
        if (event.showTitle) {
            image_item.setBackgroundColor(Color.WHITE)
        } else {
            image_item.setBackgroundColor(Color.BLACK)
        }
    }

    private fun setupViews() {
        // The still image is loaded first, so it shows while the video prepares.
        loadImage(imageView)

        if (isVideo) {
            imagePlay.visibility = View.VISIBLE
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            val hasStoragePermission = SaveUtils.hasStoragePermission()
            if (!hasStoragePermission && !TextUtils.isEmpty(fileUri)) {
                videoView.setVideoURI(Uri.parse(fileUri))
            } else {
                videoView.setVideoPath(filePath)
            }
        } else {
            videoView.setVideoPath(filePath)
        }
        imageView.visibility = View.VISIBLE
        imageWrapper.visibility = View.VISIBLE

        imagePlay.setOnClickListener { playVideo() }

        // Toggles the activity chrome: when the toolbar is visible, chrome is hidden and the
        // background turns black; otherwise it turns white and chrome is shown.
        image_item.setOnClickListener {
            val activity = activity
            if (activity != null && activity is StatusesImageAndVideoDisplayActivity) {
                if (activity.mToolbar?.visibility == View.VISIBLE) {
                    activity.hideChrome()
                    image_item.setBackgroundColor(Color.BLACK)
                } else {
                    image_item.setBackgroundColor(Color.WHITE)
                    activity.showChrome()
                }
            }
        }

        // Same toggle as the container click above; both handlers must be changed together.
        imageView.setOnClickListener {
            val activity = activity
            if (activity != null && activity is StatusesImageAndVideoDisplayActivity) {
                if (activity.mToolbar?.visibility == View.VISIBLE) {
                    activity.hideChrome()
                    image_item.setBackgroundColor(Color.BLACK)
                } else {
                    image_item.setBackgroundColor(Color.WHITE)
                    activity.showChrome()
                }
            }
        }

        // Toggles playback when the finger lifts, calls `performClick` for every event and
        // consumes them all by returning true.
        videoView.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                playVideo()
            }
            view.performClick()
            true
        }

        // `needsPrepare` limits setup to the first prepared callback after each stop. `stopVideo`
        // and a hidden visibility hint set it back to true.
        videoView.setOnPreparedListener {
            if (needsPrepare) {
                needsPrepare = false
                KLog.d(logTag, "==========OnPrepared")
                it.isLooping = true
                it.setOnInfoListener { _, what, _ ->
                    KLog.d(logTag, "==========$what")
                    // When the first frame renders, the background becomes transparent and, after
                    // 200 ms on the main thread, the placeholder is hidden and the video widened
                    // to full width, unless a stop cleared `videoRendered` meanwhile.
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        videoView.setBackgroundColor(UIUtils.getColor(R.color.wutsapper_transparency))
                        videoRendered = true
                        launch{
                            delay(200)
                            withContext(Dispatchers.Main) {
                                if (!videoRendered) return@withContext
                                imageView.visibility = View.GONE
                                imageWrapper.visibility = View.GONE
                                // This cast requires the video view's parent to be a
                                // `RelativeLayout`.
                                val params = videoView.layoutParams as RelativeLayout.LayoutParams
                                params.width = RelativeLayout.LayoutParams.MATCH_PARENT
                                params.height = RelativeLayout.LayoutParams.WRAP_CONTENT
                                videoView.layoutParams = params
                            }
                        }
                        return@setOnInfoListener true
                    }
                    return@setOnInfoListener false
                }
            }
        }

        videoView.setOnCompletionListener { KLog.d("setOnCompletionListener") }
        // Returning true marks the error as handled, so `VideoView` neither shows its own error
        // dialog nor calls the completion listener.
        videoView.setOnErrorListener { _, _, _ ->
            KLog.d("setOnErrorListener")
            return@setOnErrorListener true
        }
    }

    private fun loadImage(imageView: ImageView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            val hasStoragePermission = SaveUtils.hasStoragePermission()
            if (!hasStoragePermission && !TextUtils.isEmpty(fileUri)) {
                if (!TextUtils.isEmpty(fileUri) && fileUri!!.startsWith("content")) {
                    if (fileUri!!.lowercase(Locale.US).contains("webp")) {
                        // On API 31 and later, `ImageDecoder` returns an animatable drawable for
                        // animated WebP, which must be started explicitly. Any decode exception
                        // falls back to Glide.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            try {
                                val source = ImageDecoder.createSource(
                                    imageView.context.contentResolver,
                                    Uri.parse(fileUri)
                                )
                                val drawable = ImageDecoder.decodeDrawable(source)
                                imageView.setImageDrawable(drawable)
                                if (drawable is Animatable) {
                                    drawable.start()
                                }
                            } catch (e: Exception) {
                                // `WebpDrawableTransformation` applies `FitCenter` to each frame
                                // of an animated WebP that Glide decodes.
                                val transformation = FitCenter()
                                Glide.with(UIUtils.getContext()).load(Uri.parse(fileUri)).dontAnimate()
                                    .optionalTransform(
                                        WebpDrawable::class.java,
                                        WebpDrawableTransformation(transformation))
                                    .error(R.mipmap.to_ios_img_error)
                                    .into(imageView)
                            }
                        } else {
                            val transformation = FitCenter()
                            Glide.with(UIUtils.getContext()).load(Uri.parse(fileUri)).dontAnimate()
                                .optionalTransform(
                                    WebpDrawable::class.java,
                                    WebpDrawableTransformation(transformation))
                                .error(R.mipmap.to_ios_img_error)
                                .into(imageView)
                        }
                    } else {
                        Glide.with(UIUtils.getContext()).load(Uri.parse(fileUri)).dontAnimate()
                            .error(R.mipmap.to_ios_img_error).into(imageView)
                    }
                } else {
                    // A non-empty URI without the content scheme falls back to the file path.
                    if (filePath!!.lowercase(Locale.US).contains("webp")) {
                        val transformation = FitCenter()
                        // The first `optionalTransform` fits static bitmaps; the second fits
                        // animated `WebpDrawable` results.
                        Glide.with(UIUtils.getContext()).load("file://$filePath").dontAnimate()
                            .optionalTransform(transformation)
                            .optionalTransform(
                                WebpDrawable::class.java,
                                WebpDrawableTransformation(transformation)
                            )
                            .error(R.mipmap.to_ios_img_error).into(imageView)
                    } else {
                        Glide.with(UIUtils.getContext()).load("file://$filePath").error(
                            R.mipmap.to_ios_img_error).into(imageView)
                    }
                }
            } else {
                if (filePath!!.lowercase(Locale.US).contains("webp")) {
                    val transformation = FitCenter()
                    Glide.with(UIUtils.getContext()).load("file://$filePath").dontAnimate()
                        .optionalTransform(transformation)
                        .optionalTransform(
                            WebpDrawable::class.java,
                            WebpDrawableTransformation(transformation)
                        )
                        .error(R.mipmap.to_ios_img_error).into(imageView)
                } else {
                    Glide.with(UIUtils.getContext()).load("file://$filePath").dontAnimate()
                        .error(R.mipmap.to_ios_img_error).into(imageView)
                }
            }
        } else {
            if (filePath!!.lowercase(Locale.US).contains("webp")) {
                val transformation = FitCenter()
                Glide.with(UIUtils.getContext()).load("file://$filePath").dontAnimate()
                    .optionalTransform(transformation)
                    .optionalTransform(
                        WebpDrawable::class.java,
                        WebpDrawableTransformation(transformation)
                    )
                    .error(R.mipmap.to_ios_img_error).into(imageView)
            } else {
                Glide.with(UIUtils.getContext()).load("file://$filePath").dontAnimate()
                    .error(R.mipmap.to_ios_img_error).into(imageView)
            }
        }
    }

    /**
     * Resets both flags before the null check, so the next prepared callback reinstalls the info
     * listener even if the view is gone. The placeholder then reappears and the video view is
     * hidden.
     */
    private fun stopVideo() {
        videoRendered = false
        needsPrepare = true
        videoView ?: return
        imageView.visibility = View.VISIBLE
        imageWrapper.visibility = View.VISIBLE
        videoView.visibility = View.GONE
        if (isVideo) {
            videoView.let {
                it.pause()
                imagePlay.visibility = View.VISIBLE
                val params = it.layoutParams as RelativeLayout.LayoutParams
                // Shrinks the video view back to 2 by 2 pixels, undoing the full-width layout set
                // after the first frame.
                params.width = 2
                params.height = 2
                it.layoutParams = params
            }
        }
    }

    /**
     * True at first, so the first prepared callback sets up looping and the render listener.
     */
    private var needsPrepare = true

    /**
     * Starts only when the video is neither playing nor has rendered a frame; any other state
     * stops it. A tap during playback therefore stops, since `videoRendered` stays true until
     * `stopVideo`. Does nothing for images.
     */
    private fun playVideo() {
        val fileView = videoView ?: return
        if (isVideo) {
            if (!fileView.isPlaying && !videoRendered) {
                imagePlay.visibility = View.GONE
                fileView.visibility = View.VISIBLE
                try {
                    // If `start()` throws, a toast is shown and the play icon stays hidden.
                    fileView.start()
                } catch (exception: Exception) {
                    ToastUtil.getInstance().show(getString(R.string.play_video_fail))
                }
            } else {
                stopVideo()
            }
        }
    }

    private fun layoutId(): Int {
        return R.layout.whats_status_adapter_select_image_detail_item
    }

    /**
     * Sets a translucent window format and matches the background to the current toolbar state. It
     * then listens for title events tied to `bindToLifecycle()` and finally wires the views.
     */
    private fun initView() {
        activity?.let {
            it.window.setFormat(PixelFormat.TRANSLUCENT)
            if (it.findViewById<View?>(R.id.image_item) != null && it is StatusesImageAndVideoDisplayActivity) {
                if (it.mToolbar?.visibility == View.VISIBLE) {
                    it.findViewById<View>(R.id.image_item).setBackgroundColor(Color.WHITE)
                } else {
                    it.findViewById<View>(R.id.image_item).setBackgroundColor(Color.BLACK)
                }
            }
        }

        RxBus.getInstance().register(ShowTitleEvent::class.java, bindToLifecycle()) {onShowTitleChanged(it)}
        setupViews()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logTag = StatusesImageOrVideoFragment::class.simpleName ?: "BaseFragment"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // `isVideo` must be read here, before `onViewCreated` runs `setupViews` and the autoplay
        // check.
        isVideo = arguments?.getBoolean("isVideo", false) ?: false
        // Inflating with a null root drops the root's XML `layout_` attributes until the view is
        // attached.
        return inflater.inflate(layoutId(), null)
    }

    override fun onPause() {
        // Stopping before `super.onPause()` pauses playback and restores the placeholder whenever
        // the page leaves the foreground.
        stopVideo()
        super.onPause()
    }

    override fun onDestroyView() {
        // Cancels pending delayed coroutines so they cannot touch destroyed views. A new `Job`
        // lets a recreated view launch again.
        job.cancel()
        job = Job()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        // Autoplay happens only when the page is visible, no playback or setup is under way, the
        // item is a video and `mediaType` equals 13.
        if (userVisible) {
            if (!videoView.isPlaying && needsPrepare && isVideo && mediaType == 13) {
                playVideo()
            }
        }
    }

    /**
     * Can be called before the view exists, when the synthetic views are null and both branches
     * return early.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        userVisible = isVisibleToUser
        if (!isVisibleToUser) {
            // When hidden, the image scale is reset to 1.0, its attacher updated and playback
            // stopped.
            imageView?.let {
                needsPrepare = true
                imageView.setScale(1.0f)
                it.getAttacher().update()
                stopVideo()
                return
            }
        }
        if (isVisibleToUser) {
            videoView ?: return
            if (isVisibleToUser && isVideo && mediaType == 13) {
                // Waits 100 ms, then plays on the main thread unless the coroutine was cancelled,
                // for example by `onDestroyView`, during the wait.
                launch {
                    delay(100)
                    withContext(Dispatchers.Main) {
                        if (isActive) {
                            playVideo()
                        }
                    }
                }
            }
        }
    }
}
