package cn.cydalin.whatsstatus.beans

import android.net.Uri

/**
 * 名称：WhatsStatusFileAboveAndroid11Bean
 * 简述：安卓11及以上WhatsApp本地文件
 */
class WhatsStatusFileAboveAndroid11Bean(val fileUri: Uri, val fileName: String, val fileModifyTime: Long)
