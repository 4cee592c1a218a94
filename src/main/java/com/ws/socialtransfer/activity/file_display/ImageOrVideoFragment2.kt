/*
 * Shows one image or video on a single page: the still image is always loaded, and for videos a
 * VideoView plays over it once the first frame renders. newInstance packs the arguments,
 * onCreateView reads them, and onViewCreated runs initView, which ends in setUpMedia to load the
 * image and wire the VideoView listeners. setUserVisibleHint, onPause and the click listeners move
 * the page between preview and playback through startVideoPlayback and resetVideoPlayback, which
 * share the hasStarted and isPreparePending flags. Coroutines run on Dispatchers.IO with
 * CoroutineErrorHandler and switch to Main before touching views.
 */
package com.ws.socialtransfer.activity.file_display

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
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.VideoView

import com.bumptech.glide.Glide
import com.bumptech.glide.integration.webp.decoder.WebpDrawable
import com.bumptech.glide.integration.webp.decoder.WebpDrawableTransformation
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.github.chrisbanes.photoview.PhotoView
import com.ws.socialtransfer.R

import java.util.Locale

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import mt.cydalin.baselibrary.base.BaseRxFragment
import mt.cydalin.baselibrary.bean.events.ShowTitleEvent
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.widget.PhotoViewWrapper

class ImageOrVideoFragment2 : BaseRxFragment(), CoroutineScope {

    /**
     * Set true when the first video frame renders and cleared by resetVideoPlayback; while true,
     * startVideoPlayback resets instead of starting.
     */
    private var hasStarted = false
    private var filePath = ""

    /**
     * Content URI string, used only on API 30+ when the app lacks all-files access and SaveUtils
     * reports no storage permission, and only if it is non-empty.
     */
    private var fileUri = ""

    /**
     * Defaults to 1; playback starts automatically only when this is 13 and isVideo is true.
     */
    private var mediaType = 1

    /**
     * When true, the play button is shown and startVideoPlayback and resetVideoPlayback act on the
     * VideoView.
     */
    private var isVideo = false
        get

    /**
     * The handler receives this fragment so it can log with tag and replace job after a failure.
     */
    private val exceptionHandler: CoroutineExceptionHandler = CoroutineErrorHandler(CoroutineExceptionHandler, this)

    /**
     * Internal so CoroutineErrorHandler can swap it. As a SupervisorJob, one failing child does
     * not cancel its siblings.
     */
    internal var job: Job = SupervisorJob()

    /**
     * Recomputed on each access, so a replaced job takes effect at the next launch. IO is the
     * default, which is why every launch here switches to Main for view work.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO + exceptionHandler

    /**
     * Empty until onCreate fills it; used as the log tag here and in CoroutineErrorHandler.
     */
    internal var tag = ""


    companion object {
        /**
         * Null path or URI is stored as "", so the later isEmpty checks and string calls never see
         * null.
         */
        fun newInstance(
            file_path: String?,
            file_uri: String?,
            isVideo: Boolean,
            mediaType: Int
        ): ImageOrVideoFragment2 {
            val fragment = ImageOrVideoFragment2()
            val args = Bundle()
            args.putString("filePath", file_path ?: "")
            args.putString("fileUri", file_uri ?: "")
            args.putBoolean("isVideo", isVideo)
            args.putInt("mediaType", mediaType)
            fragment.arguments = args
            return fragment
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // simpleName is null only for anonymous or local classes, hence the fallback.
        tag = ImageOrVideoFragment2::class.simpleName ?: "BaseFragment"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Absent keys fall back to mediaType 1, empty strings and isVideo false.
        arguments?.run {
            mediaType = getInt("mediaType", 1)
            filePath = getString("filePath","")
            fileUri = getString("fileUri","")
            isVideo = getBoolean("isVideo", false)
        }
        // Inflating with a null parent means the root's layout_* attributes from XML are not
        // applied.
        return inflater.inflate(layoutId(), null)
    }


    /**
     * Runs once from initView after the view exists. It picks the video source by the same rule as
     * loadImage, then wires taps, prepare, info, completion and error handling.
     */
    private fun setUpMedia() {
        loadImage(requireView().findViewById<PhotoView>(R.id.imageView))

        // 判断是否有视频
        if (isVideo) {
            requireView().findViewById<ImageView>(R.id.imagePlay).visibility = View.VISIBLE
        }

        // Example: on API 31 without all-files access and without storage permission, a non-empty
        // fileUri is used; with permission, or with an empty URI, filePath is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            var hasStoragePermission = SaveUtils.hasStoragePermission()
            if (!hasStoragePermission && !TextUtils.isEmpty(fileUri)) {
                requireView().findViewById<VideoView>(R.id.videoView).setVideoURI(Uri.parse(fileUri))
            } else {
                requireView().findViewById<VideoView>(R.id.videoView).setVideoPath(filePath)
            }

        } else {
            requireView().findViewById<VideoView>(R.id.videoView).setVideoPath(filePath)
        }

        requireView().findViewById<PhotoView>(R.id.imageView).visibility = View.VISIBLE
        requireView().findViewById<PhotoViewWrapper>(R.id.imageWrapper).visibility = View.VISIBLE
        // The play button toggles playback, because startVideoPlayback resets when a video is
        // already playing or started.
        requireView().findViewById<ImageView>(R.id.imagePlay).setOnClickListener {
            startVideoPlayback()
        }
        // Tapping the background toggles the host activity's system UI based on toolbar
        // visibility: hiding the UI sets a black background, and showing it sets white.
        requireView().findViewById<RelativeLayout>(R.id.image_item).setOnClickListener {
            activity?.run {
                if (this is ImageAndVideoDisplayActivity) {
                    if (this.mToolbar?.visibility == View.VISIBLE) {
                        this.hideSystemUi()
                        requireView().findViewById<RelativeLayout>(R.id.image_item)
                            .setBackgroundColor(Color.BLACK)
                    } else {
                        requireView().findViewById<RelativeLayout>(R.id.image_item)
                            .setBackgroundColor(
                                Color.WHITE
                            )
                        this.showSystemUi()
                    }

                }
            }

        }
        // The same toggle is set on the PhotoView, whose own click listener handles taps that land
        // on the image.
        requireView().findViewById<PhotoView>(R.id.imageView).setOnClickListener {
            activity?.run {
                if (this is ImageAndVideoDisplayActivity) {
                    if (this.mToolbar?.visibility == View.VISIBLE) {
                        this.hideSystemUi()
                        requireView().findViewById<RelativeLayout>(R.id.image_item)
                            .setBackgroundColor(Color.BLACK)

                    } else {
                        requireView().findViewById<RelativeLayout>(R.id.image_item)
                            .setBackgroundColor(
                                Color.WHITE
                            )
                        this.showSystemUi()
                    }

                }
            }

        }
        requireView().findViewById<VideoView>(R.id.videoView).setOnClickListener {
            startVideoPlayback()
        }

        // isPreparePending lets this setup run once per playback cycle. resetVideoPlayback and
        // setUserVisibleHint(false) set it back to true.
        requireView().findViewById<VideoView>(R.id.videoView).setOnPreparedListener { mediaPlayer ->
            if (isPreparePending) {
                isPreparePending = false
                KLog.d(tag, "==========OnPrepared")
                // Looping makes the video restart at its end until it is reset.
                mediaPlayer.isLooping = true
                mediaPlayer.setOnInfoListener { mediaPlayer, i, i1 ->

                    KLog.d(tag, "==========$i")
                    // On the first rendered frame, the VideoView background becomes transparent
                    // and hasStarted marks playback as begun.
                    if (i == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        // video started; hide the placeholder.
                        requireView().findViewById<VideoView>(R.id.videoView)
                            .setBackgroundColor(UIUtils.getColor(R.color.wutsapper_transparency))
                        hasStarted = true

                        // Waits 200 ms on IO, then on Main hides the preview image and grows the
                        // VideoView from the 2×2 size left by resetVideoPlayback to MATCH_PARENT
                        // by WRAP_CONTENT.
                        launch {
                            delay(200)
                            withContext(Dispatchers.Main) {
                                requireView().findViewById<PhotoView>(R.id.imageView).visibility =
                                    View.GONE
                                requireView().findViewById<PhotoViewWrapper>(R.id.imageWrapper).visibility = View.GONE

                                val params =
                                    requireView().findViewById<VideoView>(R.id.videoView).layoutParams as RelativeLayout.LayoutParams
                                params.width = RelativeLayout.LayoutParams.MATCH_PARENT
                                params.height = RelativeLayout.LayoutParams.WRAP_CONTENT
                                requireView().findViewById<VideoView>(R.id.videoView)
                                    .setLayoutParams(params)
                            }
                        }

                        // Returning true marks the render-start info as handled; every other info
                        // code returns false.
                        return@setOnInfoListener true
                    }
                    false
                }
            }


        }

        requireView().findViewById<VideoView>(R.id.videoView)
            .setOnCompletionListener {
                KLog.d("setOnCompletionListener")
            }

        // Returns to the preview state with a toast. Returning true tells VideoView the error is
        // handled, so it shows no error dialog of its own.
        requireView().findViewById<VideoView>(R.id.videoView)
            .setOnErrorListener { mp, what, extra ->
                KLog.d("setOnErrorListener")
                resetVideoPlayback()
                ToastUtil.getInstance().show(getString(R.string.play_video_fail))
                true
            }
    }

    /**
     * Chooses the image source and decoder. Example: API 31, no all-files access, no permission,
     * fileUri set and filePath "a.WEBP". The lowercase suffix matches "webp", so ImageDecoder
     * decodes from the URI and starts the animation; if decoding throws, Glide loads the URI with
     * a WebpDrawableTransformation instead.
     */
    private fun loadImage(view: ImageView) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            var hasStoragePermission = SaveUtils.hasStoragePermission()
            if (!hasStoragePermission && !TextUtils.isEmpty(fileUri)) {
                if (!TextUtils.isEmpty(fileUri)) {
                    // webp animate support
                    if (filePath.lowercase(Locale.US).endsWith("webp")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            try {
                                // ImageDecoder was introduced in API 28
                                val source = ImageDecoder.createSource(
                                    view.context.contentResolver,
                                    Uri.parse(fileUri)
                                )
                                val drawable = ImageDecoder.decodeDrawable(source)
                                view.setImageDrawable(drawable)
                                // Animated sources decode to an Animatable drawable, which stays
                                // on its first frame until start() is called.
                                if (drawable is Animatable) {
                                    drawable.start()
                                }
                            } catch (e: Exception) {
                                // FitCenter is wrapped in WebpDrawableTransformation so animated
                                // webp frames are scaled like a still bitmap.
                                val transformation = FitCenter()
                                Glide.with(UIUtils.getContext())
                                    .load(Uri.parse(fileUri))
                                    .dontAnimate()
                                    .optionalTransform(WebpDrawable::class.java, WebpDrawableTransformation(transformation))
                                    .error(R.mipmap.to_ios_img_error)
                                    .into(view)
                            }


                        } else {
                            val transformation = FitCenter()
                            Glide.with(UIUtils.getContext())
                                .load(Uri.parse(fileUri))
                                .dontAnimate()
                                .optionalTransform(WebpDrawable::class.java, WebpDrawableTransformation(transformation))
                                .error(R.mipmap.to_ios_img_error)
                                .into(view)
                        }
                    } else {
                        // Non-webp content from the URI goes through Glide with the same error
                        // placeholder.
                        Glide.with(UIUtils.getContext())
                            .load(Uri.parse(fileUri))
                            .dontAnimate()
                            .error(R.mipmap.to_ios_img_error)
                            .into(view)
                    }
                } else { // webp animate support
                    if (filePath.lowercase(Locale.US).endsWith("webp")) {
                        val transformation = FitCenter()
                        // The first optionalTransform scales ordinary bitmaps; the second scales
                        // WebpDrawable frames with the same FitCenter.
                        Glide.with(UIUtils.getContext())
                            .load("file://$filePath")
                            .dontAnimate()
                            .optionalTransform(transformation)
                            .optionalTransform(WebpDrawable::class.java, WebpDrawableTransformation(transformation))
                            .error(R.mipmap.to_ios_img_error)
                            .into(view)
                    } else {
                        Glide.with(UIUtils.getContext())
                            .load("file://$filePath")
                            .error(R.mipmap.to_ios_img_error)
                            .into(view)
                    }
                }
            } else { // webp animate support
                // Reached when storage permission is present or fileUri is empty, so the file path
                // is loaded.
                if (filePath.lowercase(Locale.US).endsWith("webp")) {
                    val transformation = FitCenter()
                    Glide.with(UIUtils.getContext())
                        .load("file://$filePath")
                        .dontAnimate()
                        .optionalTransform(transformation)
                        .optionalTransform(WebpDrawable::class.java, WebpDrawableTransformation(transformation))
                        .error(R.mipmap.to_ios_img_error)
                        .into(view)
                } else {
                    Glide.with(UIUtils.getContext())
                        .load("file://$filePath")
                        .dontAnimate()
                        .error(R.mipmap.to_ios_img_error)
                        .into(view)
                }
            }
        } else { // webp animate support
            // Below API 30, or with all-files access, the file path is always used.
            if (filePath.lowercase(Locale.US).endsWith("webp")) {
                val transformation = FitCenter()
                Glide.with(UIUtils.getContext())
                    .load("file://$filePath")
                    .dontAnimate()
                    .optionalTransform(transformation)
                    .optionalTransform(WebpDrawable::class.java, WebpDrawableTransformation(transformation))
                    .error(R.mipmap.to_ios_img_error)
                    .into(view)
            } else {
                Glide.with(UIUtils.getContext())
                    .load("file://$filePath")
                    .dontAnimate()
                    .error(R.mipmap.to_ios_img_error)
                    .into(view)
            }
        }
    }


    private fun layoutId(): Int {
        return R.layout.to_ios_adapter_select_image_detail_item
    }


    /**
     * Mirrors the last setUserVisibleHint value, so onViewCreated can start playback for a page
     * that became visible before its view existed.
     */
    private var isVisibleToUser = false
    /**
     * Leaving the screen returns the page to the preview image with the play button.
     */
    override fun onPause() {
        resetVideoPlayback()
        super.onPause()
    }

    /**
     * Playback starts here only if the page is already visible, the video is not playing, no
     * prepare cycle has run, isVideo is true and mediaType is 13.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        if (isVisibleToUser) {
            // start video when this page is already visible
            if (!requireView().findViewById<VideoView>(R.id.videoView).isPlaying && isPreparePending && isVideo && this.mediaType == 13) {
                startVideoPlayback()
            }
        }
    }

    /**
     * May be called before the view exists, hence the null checks. Hiding resets zoom to scale 1,
     * refreshes the PhotoView attacher and resets the video.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        this.isVisibleToUser = isVisibleToUser
        // reset zoom and playback when the page is hidden
        if (!isVisibleToUser && view?.findViewById<PhotoView>(R.id.imageView) != null) {
            isPreparePending = true
            requireView().findViewById<PhotoView>(R.id.imageView).setScale(1f)
            requireView().findViewById<PhotoView>(R.id.imageView).attacher.update()
            resetVideoPlayback()
            return
        }
        if (isVisibleToUser && view?.findViewById<VideoView>(R.id.videoView) != null) {
            // start video when this page becomes visible
            if (isVideo && this.mediaType == 13) {
                // After a 100 ms delay, playback starts on Main only if the coroutine has not been
                // cancelled in the meantime.
                launch {
                    delay(100)
                    withContext(Dispatchers.Main) {
                        if (isActive) {
                            startVideoPlayback()
                        }
                    }
                }

            }

        }
    }

    // prevent multiple prepared callback
    private var isPreparePending = true
    /**
     * The flags are cleared before the view check, so they reset even without a view. For videos,
     * the VideoView is paused and shrunk to 2×2 px until the render-start callback enlarges it
     * again.
     */
    private fun resetVideoPlayback() {

        hasStarted = false

        isPreparePending = true
        if (view?.findViewById<VideoView>(R.id.videoView) == null) return
        requireView().findViewById<PhotoView>(R.id.imageView).visibility = View.VISIBLE
        requireView().findViewById<PhotoViewWrapper>(R.id.imageWrapper).visibility = View.VISIBLE
        requireView().findViewById<VideoView>(R.id.videoView).visibility = View.GONE

        if (isVideo) {
            requireView().findViewById<VideoView>(R.id.videoView).pause()
            requireView().findViewById<ImageView>(R.id.imagePlay).visibility = View.VISIBLE

            val params =
                requireView().findViewById<VideoView>(R.id.videoView).layoutParams as RelativeLayout.LayoutParams
            params.width = 2
            params.height = 2
            requireView().findViewById<VideoView>(R.id.videoView).setLayoutParams(params)
        }
    }


    /**
     * Acts as a toggle: a playing or already-started video is reset, otherwise the play button is
     * hidden and the VideoView is shown and started.
     */
    private fun startVideoPlayback() {
        if (view?.findViewById<VideoView>(R.id.videoView) == null) return
        if (isVideo) {
            if (requireView().findViewById<VideoView>(R.id.videoView).isPlaying || hasStarted)
                resetVideoPlayback()
            else {

                requireView().findViewById<ImageView>(R.id.imagePlay).visibility = View.GONE
                requireView().findViewById<VideoView>(R.id.videoView).visibility = View.VISIBLE

                // A failure thrown by start() shows the same toast as the error listener.
                try {
                    requireView().findViewById<VideoView>(R.id.videoView).start()
                } catch (e: Exception) {
                    ToastUtil.getInstance().show(getString(R.string.play_video_fail))
                }
            }
        }
    }

    /**
     * Sets the host window to a translucent pixel format, matches the background to the toolbar
     * state, subscribes to title events, and then runs setUpMedia last.
     */
    private fun initView() {
        activity?.run {
            this.window?.setFormat(PixelFormat.TRANSLUCENT);
        }
        if (view?.findViewById<RelativeLayout>(R.id.image_item) != null) {
            activity?.run {
                if (this is ImageAndVideoDisplayActivity) {

                    if (this.mToolbar?.visibility == View.VISIBLE) {
                        requireView().findViewById<RelativeLayout>(R.id.image_item)
                            .setBackgroundColor(Color.WHITE)
                    } else {
                        requireView().findViewById<RelativeLayout>(R.id.image_item)
                            .setBackgroundColor(Color.BLACK)
                    }
                }
            }

        }
        // Registered through bindToLifecycle() from the base class. Each ShowTitleEvent sets a
        // white background when the title is shown and black when it is hidden, using
        // requireView().
        RxBus.getInstance().register(ShowTitleEvent::class.java, bindToLifecycle()
        ) { t ->
            if (t.showTitle) {
                requireView().findViewById<RelativeLayout>(R.id.image_item)
                    .setBackgroundColor(Color.WHITE)
            } else {
                requireView().findViewById<RelativeLayout>(R.id.image_item)
                    .setBackgroundColor(Color.BLACK)
            }
        }
        setUpMedia()
    }

}
