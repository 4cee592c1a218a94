package com.cydalin.userinfo.dialog

import android.content.Context
import razerdp.basepopup.BasePopupWindow

/**
 * Declares no members; all behaviour is inherited from BasePopupWindow.
 */
class UserCenterPopMenu(context: Context) : BasePopupWindow(context)
