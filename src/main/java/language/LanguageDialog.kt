package language

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.cydalin.userinfo.R
import mt.cydalin.baselibrary.dialog.BaseDialogs
import mt.cydalin.baselibrary.utils.LanguageType
import mt.cydalin.baselibrary.utils.LanguageUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import java.util.Locale

/**
 * The app-language chooser of the user centre: "follow the system" ("-1") and every
 * LanguageType. The choice stored as "user_choose_language" is checked when the dialog opens
 * (reset); Confirm hands the checked code to the listener, which stores it and restarts the app.
 */
class LanguageDialog(context: Context, private val listener: BaseDialogs.OnConfirmListener<String>) :
    Dialog(context, mt.cydalin.baselibrary.R.style.WutsapperBaseDialog) {

    /**
     * The dialog's content view.
     */
    var homeView: View? = null

    private val radioGroup: RadioGroup

    /**
     * Language code of each radio button, keyed by the button's view id.
     */
    private val languageById = HashMap<Int, String>()

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.user_dialog_language, null)
        homeView = view
        setContentView(view)
        radioGroup = view.findViewById(R.id.rgLanguage)
        addLanguage("-1", context.getString(R.string.language_follow_system))
        for (type in LanguageType.values()) {
            val locale = LanguageUtil.getLocaleByLanguage(type.language)
            val name = if (locale == Locale.TRADITIONAL_CHINESE) {
                context.getString(R.string.language_chinese)
            } else {
                locale.getDisplayName(locale)
            }
            addLanguage(type.language, name)
        }
        view.findViewById<TextView>(R.id.tvLanguageCancel).setOnClickListener { dismiss() }
        view.findViewById<TextView>(R.id.tvLanguageConfirm).setOnClickListener {
            val language = languageById[radioGroup.checkedRadioButtonId]
            dismiss()
            if (language != null) {
                listener.onConfirm(language)
            }
        }
        reset()
    }

    private fun addLanguage(language: String, name: String) {
        val button = RadioButton(context)
        button.id = View.generateViewId()
        button.text = name
        button.textSize = 16f
        button.setPadding(0, 24, 0, 24)
        languageById[button.id] = language
        radioGroup.addView(button)
    }

    /**
     * Checks the stored choice again, dropping a selection that was not confirmed.
     */
    fun reset() {
        val chosen = SaveUtils.getInstance(context).getString("user_choose_language", "-1")
        for ((id, language) in languageById) {
            if (language == chosen) {
                radioGroup.check(id)
                return
            }
        }
        radioGroup.clearCheck()
    }
}
