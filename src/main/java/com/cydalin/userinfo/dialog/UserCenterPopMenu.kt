package com.cydalin.userinfo.dialog

import razerdp.basepopup.BasePopupWindow

/**
 * Declares no members and calls BasePopupWindow's no-argument constructor; all behaviour is
 * inherited.
 */
class UserCenterPopMenu : BasePopupWindow()
