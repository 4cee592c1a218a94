package dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ws.socialtransfer.R
import mt.cydalin.baselibrary.R as BaseR

/**
 * A dialog that asks the user to pick one of two ways on (a title, a picture and two choices),
 * for example which kind of crypt15 encryption the backup uses. build() fills it; the caller
 * shows it and dismisses it from the choices' handlers.
 */
class ChooseDialog(context: Context) : Dialog(context, BaseR.style.WutsapperBaseDialog) {

    private val contentView: View = LayoutInflater.from(context).inflate(R.layout.to_ios_dialog_choose, null)
    private val tvTitle: TextView = contentView.findViewById(R.id.tvChooseTitle)
    private val ivImage: ImageView = contentView.findViewById(R.id.ivChooseImage)
    private val tvFirst: TextView = contentView.findViewById(R.id.tvChooseFirst)
    private val tvSecond: TextView = contentView.findViewById(R.id.tvChooseSecond)

    init {
        setContentView(contentView)
        setCanceledOnTouchOutside(true)
    }

    fun build(
        title: String,
        imageRes: Int,
        firstChoice: String,
        secondChoice: String,
        onFirst: View.OnClickListener,
        onSecond: View.OnClickListener
    ): ChooseDialog {
        tvTitle.text = title
        ivImage.setImageResource(imageRes)
        tvFirst.text = firstChoice
        tvSecond.text = secondChoice
        tvFirst.setOnClickListener(onFirst)
        tvSecond.setOnClickListener(onSecond)
        return this
    }
}
