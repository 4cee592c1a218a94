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
            // Substring match on the whole path, so "msgstore.db.crypt14" matches, and so does any
            // path containing "12" or "14" elsewhere.
            return cryptFilePath != null && (cryptFilePath.contains(Type14.type)
                    || cryptFilePath.contains(Type12.type))
        }


        //判断是不是加密类型15
        @JvmStatic
        fun is15type(context: Context): Boolean {
            val cryptFilePath = DocumentFileHelper.getLatestBackupCryptFilePath(context)
            KLog.e("CryptType", "the crypt file path is: $cryptFilePath")
            // A path containing both "14" and "15" makes both checks true.
            return cryptFilePath != null && (cryptFilePath.contains(Type15.type))
        }

    }
}
