/*
 * Copies a list of document entries, each pairing a path string with a content URI, into local
 * files under a target directory, and then notifies a callback once. run() drives copyFolder2,
 * which filters the entries and builds each destination path, and copyFileFromWA streams one URI
 * into one file. Copying stops early when the shared ConstantStatus interruption flag is set. A
 * destination file that already exists is left as is.
 */
package mt.cydalin.baselibrary.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import mt.cydalin.baselibrary.config.ConstantStatus;
import mt.cydalin.baselibrary.utils.klog.KLog;

public class FileCopyByUriFromWARunnable implements Runnable {


    private List<DocumentFileHelper.DocumentFileBean> dataList;
    private String targetPath;
    private FileSearchCallBack fileSearchCallBack;


    public FileCopyByUriFromWARunnable(List<DocumentFileHelper.DocumentFileBean> dataList, String targetPath, FileSearchCallBack fileSearchCallBack) {
        this.dataList = dataList;
        this.targetPath = targetPath;
        this.fileSearchCallBack = fileSearchCallBack;
    }


    /**
     * Returns false if the stream cannot be opened or a read or write fails, and deletes any
     * partial file in that case. Returns true without writing anything when the target already
     * exists.
     */
    boolean copyFileFromWA(Context context, Uri sourceUri, String targetPath) {
        boolean result = true;
        InputStream is = null;
        OutputStream oss = null;
        try {
            is = context.getContentResolver().openInputStream(sourceUri);
            if (is == null) return false;
            try {
                File targerFile = new File(targetPath);
                if (targerFile.exists()) {
                    return result;
                }
                // The parent directory is found by removing the file name text from the path, so
                // "/out/Media/a.jpg" gives "/out/Media/".
                String pathRoot = targetPath.replace(targerFile.getName(), "");
                File rootFile = new File(pathRoot);
                rootFile.mkdirs();
                targerFile.createNewFile();
                // Passing false truncates the file, so the new bytes replace anything created just
                // before.
                oss = new FileOutputStream(targetPath, false);
                //每次存多少
                byte[] buffer = new byte[10240];
                //存储下标
                int position = 0;
                //循环遍历把文件写入到手机内存里面
                while ((position = is.read(buffer)) != -1) {
                    oss.write(buffer, 0, position);
                }
            } catch (FileNotFoundException e) {
                result = false;
                // The partial file is deleted so the exists() check above does not treat it as a
                // finished copy on a later run.
                new File(targetPath).delete();
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
                new File(targetPath).delete();
            } finally {
                if (oss != null) {
                    try {
                        oss.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // is is known to be non-null here because of the early return after
                    // openInputStream.
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            KLog.e("DocumentFileHelper", "copyFileToWA11 copy file error:" + e.getMessage());
            result = false;
        }
        return result;
    }


    /**
     * Returns false only on interruption or an exception. The boolean from each copyFileFromWA
     * call is not inspected.
     */
    public boolean copyFolder2(List<DocumentFileHelper.DocumentFileBean> dataList, String targetPath) {
        try {
            for (DocumentFileHelper.DocumentFileBean data : dataList) {
                if (ConstantStatus.INSTANCE.getThreadTaskNeedInterrupted()) {
                    return false;
                }
                String path = data.getPath();
                if (path.contains("/Media/")){
                    // The entry is skipped unless its path also exists as a local file, even
                    // though the bytes are read through the URI.
                    if (!new File(path).exists()) {
                        continue;
                    }
                    // The destination keeps the part of the path from "Media/" onward. For
                    // example, "/sd/x/Media/Img/a.jpg" with targetPath "/out/" gives
                    // "/out/Media/Img/a.jpg". The +1 drops the leading slash, so targetPath needs
                    // a trailing separator.
                    String dstPath = targetPath + path.substring(path.indexOf("/Media/")+1);
                    copyFileFromWA(UIUtils.getContext(), data.getFileUri(), dstPath);
                }
            }
        } catch (Exception e) {
            KLog.e("copyFolder" + e.getLocalizedMessage());
            return false;
        }
        return true;
    }


    @Override
    public void run() {
        KLog.d(Thread.currentThread().getName(), "copy data count:" + dataList.size() + "  to  " + targetPath);
        // The result is ignored, so the callback below still runs after an interruption or a
        // failed copy.
        copyFolder2(dataList, targetPath);
        // Reports the first item's path (or an empty string if there is none) with an empty list.
        // The callback is cleared after this single call.
        fileSearchCallBack.onSearchFinish(dataList.isEmpty() ? "" : dataList.get(0).getPath(), new ArrayList<>());
        KLog.d(Thread.currentThread().getName(), "finish");
        fileSearchCallBack = null;
    }

}
