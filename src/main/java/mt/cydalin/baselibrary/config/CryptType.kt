package mt.cydalin.baselibrary.config

import android.content.Context
import mt.cydalin.baselibrary.utils.DocumentFileHelper
import mt.cydalin.baselibrary.utils.klog.KLog

enum class CryptType(private val type: String) {
    Type12("12"), Type14("14"), Type15("15");

    companion object {
        //判断是12或者14加密
        @JvmStatic
        fun is12or14type(context: Context): Boolean {
            // If the path is null, this returns false.
            val cryptFilePath = DocumentFileHelper.getLatestBackupCryptFilePath(context)
            KLog.e("CryptType", "the crypt file path is: $cryptFilePath")
            // Matches on the file extension, so "msgstore.db.crypt14" matches and digits elsewhere
            // in the path do not.
            return cryptFilePath != null && (cryptFilePath.endsWith("crypt" + Type14.type)
                    || cryptFilePath.endsWith("crypt" + Type12.type))
        }


        //判断是不是加密类型15
        @JvmStatic
        fun is15type(context: Context): Boolean {
            val cryptFilePath = DocumentFileHelper.getLatestBackupCryptFilePath(context)
            KLog.e("CryptType", "the crypt file path is: $cryptFilePath")
            // Matches on the file extension, as the check above.
            return cryptFilePath != null && (cryptFilePath.endsWith("crypt" + Type15.type))
        }

    }
}
