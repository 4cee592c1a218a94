/*
 * Holds the analytics event names of the deleted-messages feature as string constants: restore
 * counts, share, export and delete actions, and Click and Result pairs for each setup permission
 * step. Only the string values reach analytics, so a constant can be renamed freely, but changing
 * a value splits the event's history.
 */
package com.cydalin.whatsdeleted

/**
 * Analytics event names of the deleted-messages feature.
 */
object EventNames {
    const val Restored_Chat_Number = "Restored_Chat_Number"
    const val restoredMediaNumber = "Restored_Media_Number"
    const val clickMediaShare = "Click_Media_Share"
    const val Export_chat = "Export_Chat"
    const val Click_Chat_Detail_Delete = "Click_Chat_Detail_Delete"

    /**
     * These events come in Click and Result pairs, one pair per setup step; auto start has a Click
     * event only.
     */
    const val storageClick = "Setup_Storage_Click"
    const val storageResult = "Setup_Storage_Result"
    const val storageAndroid11Click = "Setup_Storage_Android11_Click"
    const val storageAndroid11Result = "Setup_Storage_Android11_Result"
    const val notificationClick = "Setup_Notification_Click"
    const val notificationResult = "Setup_Notification_Result"
    const val autoStartClick = "Setup_Auto_Start_Click"
    const val batteryClick = "Setup_Battery_Click"
    const val batteryResult = "Setup_Battery_Result"
    const val setupCompletedResult = "Setup_Completed_Result"
}
