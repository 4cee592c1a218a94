/*
 * Shows a three-character captcha dialog with an image, optional audio playback, and one
 * single-character input per code position. setCaptchaInfo clears the previous state, shows the
 * image, loads the audio into a shared MediaPlayer, and then opens the dialog with focus on the
 * first input. Text watchers keep each input to one character and move focus forward until all
 * three are filled, when the keyboard is hidden. The accept button joins the three inputs and
 * passes the code to onConfirm only when it is three characters long. onStop releases the player,
 * and the next loadAudio creates a new one.
 */
package mt.cydalin.baselibrary.dialog

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import mt.cydalin.baselibrary.R
import mt.cydalin.baselibrary.utils.DataAnalyticsUtil
import mt.cydalin.baselibrary.utils.StringUtils
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.klog.KLog

class CaptchaDialog(context: Context) : BaseDialog(context, R.layout.wutsapper_dialog_user_captcha) {
    private val TAG = "CaptchaDialog"

    private lateinit var closeButton: ImageButton
    private lateinit var privacyLayout: LinearLayout
    private lateinit var blobImage: ImageView
    private lateinit var playButton: ImageButton
    private lateinit var firstCodeInput: EditText
    private lateinit var secondCodeInput: EditText
    private lateinit var thirdCodeInput: EditText
    private lateinit var bottomLayout: LinearLayout
    private lateinit var acceptButton: TextView
    
    /**
     * Created lazily by loadAudio and reused across captchas, then released and set to null in
     * onStop. It is null until audio has been loaded.
     */
    private var mediaPlayer: MediaPlayer? = null

    override fun initView(containView: View) {
        // The dialog only closes through the close button or through calls to dismiss.
        setCanceledOnTouchOutside(false)
        
        bindViews(containView)
        
        closeButton.setOnClickListener {
            dismiss()
        }
        
        acceptButton.setOnClickListener {
            // The inputs are joined in order, so "4", "", "7" gives "47". That fails the length
            // check below and nothing is sent.
            val code = "${firstCodeInput.text}${secondCodeInput.text}${thirdCodeInput.text}"
            if (!StringUtils.isNullOrEmpty(code) && code.trim().length == 3) {
                DataAnalyticsUtil.sendEvent("Image_Code_Enter", "")
                onConfirm(code)
            }
        }
        
        // Set text watchers for code inputs
        setupTextWatchers()
        
        playButton.setOnClickListener {
            playAudio()
        }
    }
    
    private fun bindViews(view: View) {
        closeButton = view.findViewById(R.id.ibmClose)
        privacyLayout = view.findViewById(R.id.wbPrivacy)
        blobImage = view.findViewById(R.id.imgBlob)
        playButton = view.findViewById(R.id.btnPlay)
        firstCodeInput = view.findViewById(R.id.etNumCode1)
        secondCodeInput = view.findViewById(R.id.etNumCode2)
        thirdCodeInput = view.findViewById(R.id.etNumCode3)
        bottomLayout = view.findViewById(R.id.viewBottom)
        acceptButton = view.findViewById(R.id.btnAccept)
    }
    
    private fun setupTextWatchers() {
        firstCodeInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // A second character makes the length 2. If it was typed after the existing one
                // (start 1), only the new last character is kept, so "4" plus "7" becomes "7". If
                // it was typed before it (start 0), only the new first character is kept, so "74"
                // becomes "7". A paste of "123" into an empty field keeps "1". The setText call
                // runs this watcher again with length 1, which ends the loop, and setSelection
                // puts the cursor after the character.
                if (s.length > 1) {
                    if (start == 1) {
                        firstCodeInput.setText(s.subSequence(1, s.length).toString())
                        firstCodeInput.setSelection(1)
                    } else {
                        firstCodeInput.setText(s.subSequence(0, 1).toString())
                        firstCodeInput.setSelection(1)
                    }
                }
            }
            
            override fun afterTextChanged(s: Editable?) {
                // Acts only when the field holds exactly one character, so clearing the fields in
                // clearCodeInputs does not move focus.
                if (s != null && s.length == 1) {
                    // Fields can be filled out of order, so each field checks all three rather
                    // than only its own position before it hides the keyboard.
                    if (allCodeDigitsFilled()) {
                        KLog.d(TAG, "et_num5 checkAllText success")
                        ToolUtil.hideSoftInput(firstCodeInput)
                    } else {
                        secondCodeInput.requestFocus()
                    }
                }
            }
        })
        
        firstCodeInput.setOnKeyListener { _, keyCode, event ->
            if (secondCodeInput.getText().toString().isEmpty() && keyCode == KeyEvent.KEYCODE_DEL && event != null) {
                event.action
            }
            false
        }
        
        secondCodeInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length > 1) {
                    if (start == 1) {
                        secondCodeInput.setText(s.subSequence(1, s.length).toString())
                        secondCodeInput.setSelection(1)
                    } else {
                        secondCodeInput.setText(s.subSequence(0, 1).toString())
                        secondCodeInput.setSelection(1)
                    }
                }
            }
            
            override fun afterTextChanged(s: Editable?) {
                if (s != null && s.length == 1) {
                    if (allCodeDigitsFilled()) {
                        KLog.d(TAG, "et_num5 checkAllText success")
                        ToolUtil.hideSoftInput(secondCodeInput)
                    } else {
                        thirdCodeInput.requestFocus()
                    }
                }
            }
        })
        
        // The last field has no next field, so it only hides the keyboard once every field is
        // filled.
        thirdCodeInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length > 1) {
                    if (start == 1) {
                        thirdCodeInput.setText(s.subSequence(1, s.length).toString())
                        thirdCodeInput.setSelection(1)
                    } else {
                        thirdCodeInput.setText(s.subSequence(0, 1).toString())
                        thirdCodeInput.setSelection(1)
                    }
                }
            }
            
            override fun afterTextChanged(s: Editable?) {
                if (s != null && s.length == 1) {
                    if (allCodeDigitsFilled()) {
                        KLog.d(TAG, "et_num5 checkAllText success")
                        ToolUtil.hideSoftInput(thirdCodeInput)
                    }
                }
            }
        })
    }
    
    private fun allCodeDigitsFilled(): Boolean {
        // A field counts as filled only when it holds exactly one character.
        val firstFilled = !TextUtils.isEmpty(firstCodeInput.text) && firstCodeInput.text.length == 1
        val secondFilled = !TextUtils.isEmpty(secondCodeInput.text) && secondCodeInput.text.length == 1
        val thirdFilled = !TextUtils.isEmpty(thirdCodeInput.text) && thirdCodeInput.text.length == 1
        return firstFilled && secondFilled && thirdFilled
    }

    private fun clearCodeInputs() {
        firstCodeInput.setText("")
        secondCodeInput.setText("")
        thirdCodeInput.setText("")
    }
    
    private fun clearCodeFocus() {
        firstCodeInput.clearFocus()
        secondCodeInput.clearFocus()
        thirdCodeInput.clearFocus()
    }
    
    /**
     * MediaPlayer is given a file path here, so the bytes are written to a temporary file in the
     * cache directory first. Any failure is printed and swallowed, which leaves the image shown
     * without playable audio.
     */
    private fun loadAudio(bytes: ByteArray) {
        try {
            val tmpFile = File.createTempFile("captcha", ".mp3", context.cacheDir)
            tmpFile.deleteOnExit()
            val fos = FileOutputStream(tmpFile)
            fos.write(bytes)
            fos.close()

            val player = mediaPlayer ?: MediaPlayer().also { mediaPlayer = it }
            // reset returns a reused player to the idle state, which setDataSource requires.
            player.reset()
            player.setDataSource(tmpFile.path)
            tmpFile.delete()
            // Preparation runs in the background, so the audio may not be ready the moment the
            // dialog appears.
            player.prepareAsync()
        } catch (e: Exception) {
            System.out.print(e.message)
        }
    }

    private fun playAudio() {
        DataAnalyticsUtil.sendEvent("Click_Audio", "")
        // Does nothing if no player has been created yet or the player has been released.
        mediaPlayer?.start()
    }

    override fun onStop() {
        super.onStop()
        // The player is released when the dialog stops, and setting it to null makes the next
        // loadAudio build a new one.
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * Clears the image, the player's source, the focus and the text, so that a new captcha starts
     * empty. Focus is cleared before the text, and the text watchers ignore empty fields.
     */
    fun resetCaptcha() {
        blobImage.setImageBitmap(null)
        mediaPlayer?.reset()
        clearCodeFocus()
        clearCodeInputs()
    }

    fun setCaptchaInfo(base64Audio: ByteArray, base64Image: ByteArray) {
        resetCaptcha()
        DataAnalyticsUtil.sendEvent("Image_Code_Page", "")

        // BitmapFactory returns null for bytes it cannot decode, and that leaves the image blank.
        val bitmap = BitmapFactory.decodeByteArray(base64Image, 0, base64Image.size)
        blobImage.setImageBitmap(bitmap)
        loadAudio(base64Audio)
        // The dialog is shown before focus is requested, so that its input views are on screen.
        show()

        firstCodeInput.requestFocus()
        // The keyboard is opened about 300 ms later, on the main thread, which gives the newly
        // shown dialog time to settle.
        GlobalScope.launch {
            delay(300)
            withContext(Dispatchers.Main) {
                ToolUtil.showSoftInput(firstCodeInput)
            }
        }
    }
}
