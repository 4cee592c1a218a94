/*
 * Finds each view of this layout through SyntheticFragmentViews.find, which walks the fragment's
 * view tree anew on every read and gives null while the fragment has no view. Because these are
 * platform types, they pass without a null check at compile time, so a read outside the view's
 * lifetime fails only at run time. Most ids here come in threes of a CheckBox, a TextView and a
 * CircleProgressBar, declared in that order.
 */
package kotlinx.android.synthetic.main.to_ios_activity_bill_and_show_data

import android.widget.Button
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ws.socialtransfer.R
import kotlinx.android.synthetic.main.SyntheticFragmentViews
import mt.cydalin.baselibrary.widget.CircleProgressBar

/** View accessors of R.layout.to_ios_activity_bill_and_show_data, on the fragment showing it (null while the fragment has no view). */
val Fragment.cbCheckWaTxt
    get() = SyntheticFragmentViews.find<CheckBox>(this, R.id.cbCheckWaTxt)

/**
 * tv_trans_text and cp_trans_text follow cbCheckWaTxt; the threes below keep the same CheckBox,
 * TextView, CircleProgressBar order.
 */
val Fragment.tv_trans_text
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.tv_trans_text)

val Fragment.cp_trans_text
    get() = SyntheticFragmentViews.find<CircleProgressBar>(this, R.id.cp_trans_text)

/**
 * Each of the three lookups in a group is a separate tree walk, so code that updates a group often
 * should hold the views in locals.
 */
val Fragment.cbCheckWaPhoto
    get() = SyntheticFragmentViews.find<CheckBox>(this, R.id.cbCheckWaPhoto)

val Fragment.tv_transfer_photo
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.tv_transfer_photo)

val Fragment.cp_transfer_photo
    get() = SyntheticFragmentViews.find<CircleProgressBar>(this, R.id.cp_transfer_photo)

val Fragment.cbCheckWaAudios
    get() = SyntheticFragmentViews.find<CheckBox>(this, R.id.cbCheckWaAudios)

val Fragment.tv_transfer_audio
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.tv_transfer_audio)

val Fragment.cp_transfer_audio
    get() = SyntheticFragmentViews.find<CircleProgressBar>(this, R.id.cp_transfer_audio)

val Fragment.cbCheckWaVideos
    get() = SyntheticFragmentViews.find<CheckBox>(this, R.id.cbCheckWaVideos)

val Fragment.tv_transfer_video
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.tv_transfer_video)

val Fragment.cp_transfer_video
    get() = SyntheticFragmentViews.find<CircleProgressBar>(this, R.id.cp_transfer_video)

/**
 * This three is followed by the emoji, location, gif and voice threes, all of the same three
 * types.
 */
val Fragment.cbCheckWaFiles
    get() = SyntheticFragmentViews.find<CheckBox>(this, R.id.cbCheckWaFiles)

val Fragment.tv_transfer_file
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.tv_transfer_file)

val Fragment.cp_transfer_file
    get() = SyntheticFragmentViews.find<CircleProgressBar>(this, R.id.cp_transfer_file)

val Fragment.cbCheckWaEmojis
    get() = SyntheticFragmentViews.find<CheckBox>(this, R.id.cbCheckWaEmojis)

val Fragment.tv_transfer_emoji
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.tv_transfer_emoji)

val Fragment.cp_transfer_emoji
    get() = SyntheticFragmentViews.find<CircleProgressBar>(this, R.id.cp_transfer_emoji)

val Fragment.cbCheckWaLocation
    get() = SyntheticFragmentViews.find<CheckBox>(this, R.id.cbCheckWaLocation)

val Fragment.tv_transfer_location
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.tv_transfer_location)

val Fragment.cp_transfer_location
    get() = SyntheticFragmentViews.find<CircleProgressBar>(this, R.id.cp_transfer_location)

/**
 * cbCheckWaGif is a different id from cbCheckWaBigGif further down, and each has its own lookup.
 */
val Fragment.cbCheckWaGif
    get() = SyntheticFragmentViews.find<CheckBox>(this, R.id.cbCheckWaGif)

val Fragment.tv_transfer_animated_gif
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.tv_transfer_animated_gif)

val Fragment.cp_transfer_animated_gif
    get() = SyntheticFragmentViews.find<CircleProgressBar>(this, R.id.cp_transfer_animated_gif)

val Fragment.cbCheckWaVoice
    get() = SyntheticFragmentViews.find<CheckBox>(this, R.id.cbCheckWaVoice)

val Fragment.tv_transfer_voice_notes
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.tv_transfer_voice_notes)

/**
 * Last of the CheckBox, TextView and CircleProgressBar threes.
 */
val Fragment.cp_transfer_voice_notes
    get() = SyntheticFragmentViews.find<CircleProgressBar>(this, R.id.cp_transfer_voice_notes)

/**
 * RelativeLayout accessors follow for seven of the ids above: photos, audios, videos, files,
 * emojis, gif and voice.
 */
val Fragment.viewPhotos
    get() = SyntheticFragmentViews.find<RelativeLayout>(this, R.id.viewPhotos)

val Fragment.viewAudios
    get() = SyntheticFragmentViews.find<RelativeLayout>(this, R.id.viewAudios)

val Fragment.viewVideos
    get() = SyntheticFragmentViews.find<RelativeLayout>(this, R.id.viewVideos)

val Fragment.viewFiles
    get() = SyntheticFragmentViews.find<RelativeLayout>(this, R.id.viewFiles)

val Fragment.viewEmojis
    get() = SyntheticFragmentViews.find<RelativeLayout>(this, R.id.viewEmojis)

val Fragment.viewGif
    get() = SyntheticFragmentViews.find<RelativeLayout>(this, R.id.viewGif)

val Fragment.viewVoice
    get() = SyntheticFragmentViews.find<RelativeLayout>(this, R.id.viewVoice)

/**
 * The big-gif, contacts and call-log ids come as a RelativeLayout, a CheckBox and TextViews, with
 * no CircleProgressBar.
 */
val Fragment.viewWaBigGif
    get() = SyntheticFragmentViews.find<RelativeLayout>(this, R.id.viewWaBigGif)

val Fragment.cbCheckWaBigGif
    get() = SyntheticFragmentViews.find<CheckBox>(this, R.id.cbCheckWaBigGif)

/**
 * tv_wa_big_gif and tvWaBigGif are two distinct ids that differ only in spelling.
 */
val Fragment.tv_wa_big_gif
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.tv_wa_big_gif)

val Fragment.tvWaBigGif
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.tvWaBigGif)

val Fragment.viewTransContacts
    get() = SyntheticFragmentViews.find<RelativeLayout>(this, R.id.viewTransContacts)

val Fragment.cbCheckTransContacts
    get() = SyntheticFragmentViews.find<CheckBox>(this, R.id.cbCheckTransContacts)

val Fragment.tvWAContactDetail
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.tvWAContactDetail)

val Fragment.viewTransCallLogs
    get() = SyntheticFragmentViews.find<RelativeLayout>(this, R.id.viewTransCallLogs)

val Fragment.cbCheckTransCallLogs
    get() = SyntheticFragmentViews.find<CheckBox>(this, R.id.cbCheckTransCallLogs)

val Fragment.tvWACallLogsDetail
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.tvWACallLogsDetail)

/**
 * The accessors from tvSelectAll to btn_submit stand apart from the threes above.
 */
val Fragment.tvSelectAll
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.tvSelectAll)

val Fragment.tvChooseTime
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.tvChooseTime)

val Fragment.bill_tips
    get() = SyntheticFragmentViews.find<TextView>(this, R.id.bill_tips)

/**
 * Like the others, this is null once the fragment's view is destroyed, so callbacks that run after
 * that must check it.
 */
val Fragment.btn_submit
    get() = SyntheticFragmentViews.find<Button>(this, R.id.btn_submit)
