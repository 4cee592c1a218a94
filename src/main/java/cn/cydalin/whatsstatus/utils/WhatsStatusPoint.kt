/*
 * Holds the string keys used as analytics event names for page visits, viewing, saving and
 * deleting statuses, opening WhatsApp, and the toolkit entries.
 */
package cn.cydalin.whatsstatus.utils

/**
 * 名称：WhatsStatusPoint
 * 简述：埋点需要到的Key值
 */
object WhatsStatusPoint {
    // 进入空白页
    const val Enter_Blank_Page = "Enter_Blank_Page"

    // 点击查看照片
    const val View_Photo = "View_Photo"

    // 点击查看视频
    const val View_Viedo = "View_Viedo"

    // 保存图片
    const val Download_Photo = "Download_Photo"

    // 保存视频
    const val Download_Video = "Download_Video"

    // 点击打开WhatsApp
    const val Click_Open_WhatsApp = "Click_Open_WhatsApp"

    // 点击删除文件
    const val Click_Delete = "Click_Delete"

    const val Photo_User = "Photo_User"

    /**
     * The three Click_Toolkit_ constants below store values without that prefix; for example,
     * Click_Toolkit_Status_Saver is "Status_Saver".
     */
    const val Viedo_User = "Viedo_User"

    // whatsapp点击工具箱
    const val Click_Toolkit = "Click_Toolkit"

    // 工具箱为Deleted_Recover
    const val Click_Toolkit_Deleted_Recover = "Deleted_Recover"

    // 工具箱为Status_Saver
    const val Click_Toolkit_Status_Saver = "Status_Saver"

    // 工具箱为WhatsApp_Web
    const val Click_Toolkit_WhatsApp_Web = "WhatsApp_Web"

}
