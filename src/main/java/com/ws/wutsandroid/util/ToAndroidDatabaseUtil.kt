/*
 * Finds a copied iOS backup database on the device and reads its call history into CallMsgInfoBean
 * objects. getBackDb reads the saved transfer result as a comma-separated status and folder name.
 * It then tries the last chosen path and two fallback directories in turn. It returns a path only
 * when the file exists, is non-empty and the status is "true"; otherwise it returns an empty
 * string. selectAllCallLog opens a given path read-only and returns its call rows newest first, or
 * null if the database cannot be opened or queried.
 */
package com.ws.wutsandroid.util

import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import android.util.Log
import com.ws.wutsandroid.activity.CallMsgInfoBean
import java.io.File
import mt.cydalin.baselibrary.BaseApplication
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.WBNameHelper
import mt.cydalin.baselibrary.utils.klog.KLog

/**
 *@Desc 数据库处理，用于查询通话记录
 */
object ToAndroidDatabaseUtil {
    /**
     * 获取 iOS 备份数据库的路径，依次检查：
     *   1.上次选择的路径
     *   2.应用数据目录下的 iosback 目录
     *   3.私有目录下的 iosback 目录
     * 上次迁移结果为 true 且文件存在、非空时返回该路径，否则返回空串
     */
    fun getBackDb(): String {
        var rst = ""
        try {
            val lastTransResult = SaveUtils.readTransResult()
            if (!TextUtils.isEmpty(lastTransResult)) {
               // Only values holding a comma are used; for example "true,abc" gives status "true"
               // and folder "abc", and anything after a second comma is ignored.
               if(lastTransResult!!.contains(",")){
                   val result = lastTransResult.split(",")
                   val status = result[0]//上次迁移结果
                   val last = result[1]
                   // A null saved path throws at the !!, and the outer catch turns that into an
                   // empty result.
                   var backPath =
                       SaveUtils.getToAndroidIosBackupPath()!!//上次选择的路径
                   // The database file name is appended unless the saved path already contains it
                   // as a path segment.
                   if (!backPath.contains("/${WBNameHelper.getIosDataName()}")) {
                       backPath += "/${WBNameHelper.getIosDataName()}"
                   }
                   var backFile = File(backPath)
                   // Both fallbacks build the path from the saved folder name, not from the saved
                   // path.
                   if (!backFile.exists()) {
                       //应用数据目录
                       backPath =
                           BaseApplication.getInstance()
                               .getWhatsAppDataPath() + "/iosback/${last}/${WBNameHelper.getIosDataName()}"
                       backFile = File(backPath)
                   }
                   if (!backFile.exists()) {
                       //私有目录
                       backPath =
                           FileUtils.getToAndStorageRunFilesDir() + "/iosback/${last}/${WBNameHelper.getIosDataName()}"
                       backFile = File(backPath)
                   }
                   // A file that exists but is empty, or any status other than "true", still
                   // leaves the result as an empty string.
                   if (backFile.exists()) {
                       if (FileUtils.getFileSize(backFile) > 0 && status == "true") {
                           rst = backPath
                       }
                   }
               }
            }
        } catch (e: Exception) {
            // 出错时返回空串
        }
        return rst
    }

    /**
     * 查询通话记录
     */
    fun selectAllCallLog(dbPath: String): MutableList<CallMsgInfoBean>? {
        val data = mutableListOf<CallMsgInfoBean>()
        // The database is opened inside use, so it is closed on every exit; an open or query
        // failure returns null, which differs from an empty list of calls.
        try {
            //IOS备份路径
            SQLiteDatabase.openDatabase(
                dbPath,
                null,
                SQLiteDatabase.OPEN_READONLY
            ).use { backupDb ->
                val callCursor = backupDb.rawQuery("SELECT c.Z_PK as jid_row_id,c.ZOUTCOME as from_me,c.ZDATE as timestamp, a.ZVIDEO as video_call,"
                        + "c.ZGROUPCALLCREATORUSERJIDSTRING as user,c.ZGROUPJIDSTRING as user2 "
                        + "FROM ZWACDCALLEVENT as c LEFT JOIN  ZWAAGGREGATECALLEVENT a "
                        + "WHERE a.Z_PK = c.Z1CALLEVENTS "
                        + "order by c.ZDATE desc;", null
                )
                // Columns are read by position in SELECT order: row id, outgoing flag, date, video
                // flag, creator identifier and group identifier. The finally closes the cursor
                // even if iteration throws.
                try {
                if (callCursor.getCount() > 0) {
                    while (callCursor.moveToNext()) {
                        // A failure while reading one row is logged and that row is skipped, so
                        // the remaining rows are still returned.
                        try {
                            val CallMsgInfoBean = CallMsgInfoBean()
                            var jid_row_id = callCursor.getString(0)
                            if (jid_row_id == null) {
                                jid_row_id = ""
                            }
                            CallMsgInfoBean.setJid_row_id(jid_row_id)
                            CallMsgInfoBean.setFrom_me(callCursor.getLong(1))
                            CallMsgInfoBean.setTimestamp(callCursor.getLong(2))
                            CallMsgInfoBean.setVideo_call(callCursor.getLong(3))
                            // The creator identifier is preferred. When it is null or empty the
                            // group identifier is used, and a row with neither is dropped.
                            var user = callCursor.getString(4)

                            if (TextUtils.isEmpty(user)) {
                                user = callCursor.getString(5)
                            }
                            if (!TextUtils.isEmpty(user)) {
                                if (user == null) {
                                    user = ""
                                }
                                CallMsgInfoBean.setUser(user)
                                data.add(CallMsgInfoBean)
                            }
                        } catch (ex: Exception) {
                            KLog.e(
                                    "selectAllCallLog",
                                    "gen db while error:"+ Log.getStackTraceString( ex)+"\r\n"
                                )
                        }
                    }
                }
                } finally {
                    callCursor.close()
                }
            }
        } catch (e: Exception) {
            KLog.e("selectAllCallLog", "rawQuery error:"+ Log.getStackTraceString(e)+"\r\n")
            return null
        }
        return data
    }
}
