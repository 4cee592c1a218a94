package com.cydalin.whatsdeleted.ui

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * An EditText that reports its text after every change.
 */
class TextEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    private var watcher: TextWatcher? = null

    /** [onChange] gets the new text each time it changes; a new listener replaces the old one. */
    fun setOnTextChange(onChange: (CharSequence?) -> Unit) {
        watcher?.let { removeTextChangedListener(it) }
        val newWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                onChange(s)
            }
        }
        watcher = newWatcher
        addTextChangedListener(newWatcher)
    }
}
