/*
 * Shows one stored message item, taken from the shared companion field storeInfo, as an image that
 * can switch to an inline video when tapped. onViewCreated leads to bindViews, which loads the
 * preview with Glide, gives the VideoView either a content URI or a file path, and routes taps on
 * all three views to playVideo. Once the player reports that rendering has started, a coroutine
 * waits 200 ms, then hides the image and enlarges the video. showImage undoes this and runs on
 * every pause. Coroutines use job plus the IO dispatcher, and onDestroyView cancels their
 * children.
 */
package com.ws.socialtransfer.activity.file_display

import android.graphics.PixelFormat
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.VideoView
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.ws.socialtransfer.R
import com.ws.socialtransfer.bean.MsgStoreInfoBean
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.base.BaseRxFragment
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

class ImageOrVideoFragment : BaseRxFragment(),CoroutineScope {
    /**
     * A supervisor job keeps one failed child from cancelling its siblings. It is a var because
     * ExceptionHandler swaps it for a new one.
     */
    private var job = SupervisorJob()
    private val exceptionHandler: CoroutineExceptionHandler = ExceptionHandler(CoroutineExceptionHandler,this)
    private var tag:String = ""
    /**
     * Set true on the first rendering-start event. playVideo reads it as "video is showing", so a
     * later tap switches back to the image.
     */
    private var videoReady = false
    private fun showImage() {
        videoReady = false
        videoView.visibility = View.GONE
        imageView.visibility = View.VISIBLE
        storeInfo?.run {
            if (isVideo()) {
                videoView.pause()
                imagePlay.visibility = View.VISIBLE
                //隐藏videoView
                videoView.layoutParams.apply {
                    // This cast throws ClassCastException if videoView's parent is not a
                    // RelativeLayout.
                    this as RelativeLayout.LayoutParams
                    width = 2
                    height = 2
                    videoView.layoutParams = this
                }
            }
        }
    }
    private fun playVideo() {
        storeInfo?.run {
            if (isVideo()) {
                // Works as a toggle: a tap while the video is playing, or after it has rendered,
                // returns to the image and pauses.
                if (videoView.isPlaying||videoReady) {
                    showImage()
                } else {
                    imagePlay.visibility = View.GONE
                    videoView.visibility = View.VISIBLE
                    try {
                        // If start throws, the image stays hidden behind a toast, and imagePlay
                        // has already been hidden.
                        videoView.start()
                    }catch (e:Exception){
                        ToastUtil.getInstance().show(getString(R.string.play_video_fail))
                    }
                }
            }
        }
    }
    private fun initView() {
        requireActivity().window.setFormat(PixelFormat.TRANSLUCENT)
        bindViews()
    }

    companion object {

        /**
         * Companion state shared by every instance, so the last value assigned wins. It must be
         * set before the view is created, or bindViews binds nothing.
         */
        var storeInfo: MsgStoreInfoBean? = null
    }

    private fun layoutId(): Int {
        return R.layout.to_ios_adapter_select_image_detail_item
    }

    private fun loadImage(bean: MsgStoreInfoBean,view: ImageView){

        //android11未获取到存储权限时，优先通过fileUri加载
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()&&!SaveUtils.hasStoragePermission()){
            bean.fileUri.isNullOrEmpty().run {
                if (!this){
                    Glide.with(UIUtils.getContext())
                        .load(Uri.parse(bean.fileUri)).error(R.mipmap.to_ios_img_error)
                        .into(view)
                }else{
                    Glide.with(UIUtils.getContext())
                        .load("file://${bean.filePath}").error(R.mipmap.to_ios_img_error)
                        .into(view)
                }
            }
        }else{
            Glide.with(UIUtils.getContext())
                .load("file://${bean.filePath}").error(R.mipmap.to_ios_img_error)
                .into(view)
        }
    }

    private fun bindViews() {
        storeInfo?.let { bean->

            loadImage(bean,imageView)

            if (bean.isVideo()) {
                imagePlay.visibility = View.VISIBLE
            }
            // Repeats the condition in loadImage so that the video source matches the preview
            // source, including the fallback to filePath when fileUri is empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()&& !SaveUtils.hasStoragePermission() && !bean.fileUri.isNullOrEmpty()){
                videoView.setVideoURI(Uri.parse(bean.fileUri))
            }else{
                videoView.setVideoPath(bean.filePath)
            }
            imageView.visibility = View.VISIBLE
            imagePlay.setOnClickListener{
                playVideo()
            }
            imageView.setOnClickListener{
                playVideo()
            }
            videoView.setOnClickListener{
                playVideo()
            }
            videoView.setOnPreparedListener {
                KLog.d(tag,"==========OnPrepared")
                it.setOnInfoListener { mp, what, extra ->
                    KLog.d(tag,"==========$what")
                    when(what){
                        MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START->{//开始视频渲染
                            videoView.setBackgroundColor(UIUtils.getColor(R.color.wutsapper_transparency))
                            videoReady = true
                            // 稍作延时后再隐藏图片，显示视频
                            launch {
                                delay(200)
                                withContext(Dispatchers.Main){
                                    imageView.visibility = View.GONE
                                    videoView.layoutParams.apply {
                                        this as RelativeLayout.LayoutParams
                                        width = RelativeLayout.LayoutParams.MATCH_PARENT
                                        height = RelativeLayout.LayoutParams.WRAP_CONTENT
                                        videoView.layoutParams = this
                                    }
                                }
                            }
                                // Returning true marks this info event as handled. Every other
                                // code falls through and returns false.
                                return@setOnInfoListener true
                        }
                    }
                    return@setOnInfoListener false
                }

            }
            videoView.setOnCompletionListener {
                KLog.d("setOnCompletionListener")
            }

            videoView.setOnErrorListener{ mp, what, extra ->
                KLog.d("setOnErrorListener")
                // Returning true tells MediaPlayer the error was handled, so the completion
                // listener is not called for it.
                return@setOnErrorListener true
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tag = ImageOrVideoFragment::class.simpleName?:"BaseFragment"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With a null parent, the inflated root's XML layout params are not resolved against the
        // container.
        return inflater.inflate(layoutId(), null)
    }
    override fun onPause() {
        super.onPause()
        // Returns to the image state whenever the fragment pauses, so a playing video is paused.
        showImage()
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }
    override fun onDestroyView() {
        // Cancelling only the children keeps job active, so launches after the view is recreated
        // still run.
        job.cancelChildren()
        super.onDestroyView()
    }
    private class ExceptionHandler(key: CoroutineExceptionHandler.Key,private val fragment: ImageOrVideoFragment): AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            KLog.e("CoroutineError",fragment.tag +"_error:"+ Log.getStackTraceString(exception))
            // Replaces job so that later launches get a fresh parent after a failure.
            fragment.job = SupervisorJob()
        }

    }
    /**
     * This getter runs on each access, so new coroutines pick up whichever job is current.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO + exceptionHandler
}
