/*
 * Styles one fragment of a localized string resource. The full text and the fragment are both
 * resolved with the same format arguments, and the fragment's first occurrence in the text fixes a
 * start and end index. Each set call adds one span over that range to a shared SpannableString,
 * and bind then puts that string on a TextView. Every step catches and logs its own Throwable and
 * returns the helper, so calls chain and a failed lookup or span never reaches the caller.
 * setSubString moves the range to another fragment, and spans already added stay where they are.
 */
package mt.cydalin.baselibrary.utils.span

import android.content.Context
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.method.MovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented

import mt.cydalin.baselibrary.R
import mt.cydalin.baselibrary.utils.klog.KLog

import java.util.Locale

/**
 * mainStringInt and subStringInt are string resource ids, and formatArgs applies to both at
 * construction. A fragment found nowhere in the text leaves indexStart at -1, so later setSpan
 * calls throw inside their try blocks and add nothing.
 */
class SpanHelperSafety(
    private val context: Context,
    private val mainStringInt: Int,
    subStringInt: Int,
    vararg formatArgs: Any
){

    /**
     * Resolved once and never changed by setSubString, so every range is an offset into this text.
     */
    private val mainString: CharSequence = getStringCheckFormatArgs(formatArgs, context, mainStringInt)

    private var subString: String = ""

    /**
     * All spans from every set call accumulate on this one instance.
     */
    val spanString = SpannableString(mainString)

    /**
     * These stay 0 until refreshSubString succeeds, and keep their previous values if resolving
     * the sub string throws.
     */
    private var indexStart = 0
    private var indexEnd = 0
    /**
     * A mutable copy of the vararg, so setSubString can clear it.
     */
    private var formatArgs  = formatArgs

    /**
     * This block must stay after the property declarations because Kotlin runs initializers in
     * declaration order, and refreshSubString needs formatArgs and mainString already assigned.
     */
    init {
        refreshSubString(subStringInt)
    }

    /**
     * A null view is skipped and the helper is returned unchanged. The default LinkMovementMethod
     * is what delivers taps to the ClickableSpan added by setClick.
     */
    fun bind(
        view: TextView?,
        movementMethod: MovementMethod = LinkMovementMethod.getInstance(),
    ): SpanHelperSafety{
        try {
            view?.run {
                text = spanString
            }
            view?.run {
                this.movementMethod = movementMethod
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            KLog.e()
        }
        return this
    }

    /**
     * Bolds only the current range; for example, indexes 8 to 13 make five characters bold.
     */
    fun setBold(): SpanHelperSafety {
        try {
            val styleSpan = StyleSpan(Typeface.BOLD)
            spanString.setSpan(styleSpan, indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } catch (t: Throwable) {
            t.printStackTrace()
            KLog.e()
        }
        return this
    }

    /**
     * Taps run the caller's callback first and then report the view to the analytics helper.
     */
    fun setClick(onSpanClick: SpanClick, underline: Boolean = false): SpanHelperSafety {
        try {
            val clickSpan: ClickableSpan =
                object : ClickableSpan() {
                    @SensorsDataInstrumented
                    override fun onClick(widget: View) {
                        onSpanClick.onClick(widget)
                        SensorsDataAutoTrackHelper.trackViewOnClick(widget)
                    }

                    // This override does not call super, so ClickableSpan's default link color and
                    // underline are skipped. The range keeps its text color and is underlined only
                    // when underline is true.
                    override fun updateDrawState(ds: TextPaint) {
                        ds.isUnderlineText = underline
                    }
                }
            spanString.setSpan(clickSpan, indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } catch (t: Throwable) {
            t.printStackTrace()
            KLog.e()
        }
        return this
    }

    /**
     * color is a color resource id resolved through ContextCompat, and -1 returns before any span
     * is added.
     */
    fun setColor(color: Int): SpanHelperSafety {
        if (color == -1) return this
        try {
            val colorSpan = ForegroundColorSpan(ContextCompat.getColor(context, color))

            spanString.setSpan(colorSpan, indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            // A transparent background span is laid over the same range as the foreground color.
            val bgColorSpan = BackgroundColorSpan(ContextCompat.getColor(context, R.color.color_transparent))
            spanString.setSpan(bgColorSpan, indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } catch (t: Throwable) {
            t.printStackTrace()
            KLog.e()

        }
        return this
    }

    /**
     * The second argument true makes size a dp value, so 16 becomes 16dp scaled by screen density.
     */
    fun setSize(size: Int): SpanHelperSafety {
        try {
            val sizeSpan = AbsoluteSizeSpan(size, true)
            spanString.setSpan(sizeSpan, indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } catch (t: Throwable) {
            t.printStackTrace()
            KLog.e()
        }
        return this
    }

    /**
     * formatArgs is cleared first, so the new fragment is resolved without arguments even when the
     * helper was built with them. Only set calls made afterwards use the new range.
     */
    fun setSubString(subStringInt: Int): SpanHelperSafety {
        formatArgs = emptyArray()
        refreshSubString(subStringInt)
        return this
    }

    /**
     * Empty arguments use the plain getString overload; otherwise the arguments are spread into
     * the formatting overload.
     */
    private fun getStringCheckFormatArgs(formatArg: Array<out Any>, context: Context, substringInt: Int) =
        when {
            formatArg.isEmpty() -> context.getString(substringInt)
            else -> context.getString(substringInt, *formatArg)
        }

    private fun checkOnTest(subStringInt: Int, formatArg: Array<out Any>) {

    }

    /**
     * Sets the locale on the context's resource configuration and builds a new context from it,
     * which checkMultiLanguage uses to resolve both strings per language.
     */
    private fun newContext(context: Context, locale: Locale): Context {
        val configuration = context.resources.configuration
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }

    private fun refreshSubString(subStringInt: Int) {
        checkOnTest(subStringInt, formatArgs)
        try {
            subString = context.getString(subStringInt)
            subString = getStringCheckFormatArgs(formatArgs, context, subStringInt)
            // Only the first occurrence counts: in "Terms and Terms" with the fragment "Terms",
            // indexStart is 0 and indexEnd is 5. A missing fragment gives -1 and indexEnd equal to
            // the fragment length minus 1.
            indexStart = mainString.indexOf(subString)
            indexEnd = indexStart + subString.length

        } catch (t: Throwable) {
            t.printStackTrace()
            KLog.e()
        }
    }

    /**
     * Describes one language whose text lacks the fragment. The private constructor makes
     * withIndexStart the only way to build one, with its reason fixed.
     */
    class MatchFailed private constructor(
                    private val langCode: String,
                    private val  mainString :String,
                    private val subString : String,
                    private val failedReason: String) {
        override fun toString(): String {
            return "\n[ $mainString ]\nindex [ $subString ]\nand result is [ $failedReason ]\non language = [ $langCode ]"
        }

        companion object{
            fun withIndexStart(langCode: String, mainString: String,subString: String ) =
                    MatchFailed(
                            langCode,
                            mainString,
                            subString,
                            failedReason = "withIndexStart = -1")
        }
    }

    companion object{
        // Checks for each listed language that the sub string can be found in the main string
        private fun checkMultiLanguage(owner:SpanHelperSafety,formatArg: Array<out Any>,subStringInt: Int ){
            // Each code is removed when its first matching locale is seen, so a language is
            // checked once even though many available locales share it. Codes left after the loop
            // have no available locale.
            val detLangCode = mutableListOf("en","ar","de","es","fr","in","it","nl","pt","ru","tr")

            val detLangLocale = Locale.getAvailableLocales()
            val failedList = mutableListOf<MatchFailed>()
            val tag = SpanHelperSafety::class.java.simpleName
            for (locale in detLangLocale) {
                val code = locale.language
                if (detLangCode.contains(code)) {
                    detLangCode.remove(code)
                    val langCtx = owner.newContext(owner.context,locale)

                    val mainString = owner.getStringCheckFormatArgs(formatArg,langCtx, owner.mainStringInt)
                    val subString = owner.getStringCheckFormatArgs(formatArg,langCtx, subStringInt)

                    val indexStart = mainString.indexOf(subString)
                    KLog.i(tag,"mainString = $mainString"
                            ,"subString  = $subString ","indexStart = $indexStart")
                    if (indexStart == -1){
                        val failed = MatchFailed.withIndexStart(code,mainString,subString)
                        failedList.add(failed)
                    }
                   // Stops scanning the locale list once every listed language has been checked.
                   if (detLangCode.size == 0){
                      break
                   }
                }
            }
            if (failedList.size != 0){
                failedList.forEach { failedItem->
                    KLog.e(tag,failedItem.toString())
                }
                // The exception is thrown when the main looper runs this runnable, after this
                // method has returned, not at the caller.
                Handler(Looper.getMainLooper()).post{
                    throw RuntimeException("Index failed on multi language and check log tag with $tag")
                }
            }else{
                // Reached only when every checked language matched, so any code still listed has
                // no available locale.
                if (detLangCode.size != 0){
                    Handler(Looper.getMainLooper()).post{
                        throw RuntimeException("Missing multi language with $detLangCode")
                    }
                }else{
                    KLog.e(tag,"Check multi language success")
                    owner.newContext(owner.context, Locale.getDefault())

                }

            }


    }
    }

}
