/*
 * Moves a list of files from under srcPath to matching places under targetPath, then notifies a
 * FileSearchCallBack once. Each copy is handed to DocumentFileHelper.copyFileToWaDir rather than
 * written directly. run calls copyFolder2, which checks a shared interruption flag before each
 * file, creates the destination folder, copies, deletes the source and prunes emptied parent
 * folders.
 */
package mt.cydalin.baselibrary.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import mt.cydalin.baselibrary.config.ConstantStatus;
import mt.cydalin.baselibrary.utils.klog.KLog;

import org.jetbrains.annotations.NotNull;

public class FileCopyByPathListToWARunnable implements Runnable {

    private List<String> dataList;
    private String srcPath;
    private String targetPath;
    private FileSearchCallBack fileSearchCallBack;

    public FileCopyByPathListToWARunnable(List<String> dataList, String srcPath, String targetPath, @NotNull FileSearchCallBack fileSearchCallBack) {
        this.dataList = dataList;
        this.srcPath = srcPath;
        this.targetPath = targetPath;
        this.fileSearchCallBack = fileSearchCallBack;
    }

    /**
     * Stream-based copy returning false when the source is missing or any step throws. Parent
     * folders are created and an existing destination is deleted first.
     */
    public static boolean copyFile(String srcFile, String dstFile) {
        boolean retVal = true;
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            File desFile = new File(srcFile);
            if (!desFile.exists()) {
                return false;
            }
            fileInputStream = new FileInputStream(srcFile);
            File filedst = new File(dstFile);

            //如果文件不存在则创建文件路径
            File dir = filedst.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }

            if (filedst.exists()) {
                KLog.d("copyFile", "copyFile find new file exists.path=" + dstFile);
                filedst.delete();
            }
            filedst.createNewFile();
            fileOutputStream = new FileOutputStream(filedst);
            byte data[] = new byte[1444];
            int nbread = 0;
            while ((nbread = fileInputStream.read(data)) != -1) {
                fileOutputStream.write(data, 0, nbread);
            }

        } catch (Exception e) {
            retVal = false;
            KLog.e("copyFile", "copyFile: " + e.getLocalizedMessage());
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return retVal;
    }

    private boolean copyFolder2(List<String> dataList, String srcPath, String targetPath) {
        try {
            for (String path : dataList) {
                // The flag is read before every file, so setting it leaves the remaining sources
                // in place.
                if (ConstantStatus.INSTANCE.getThreadTaskNeedInterrupted()) {
                    return false;
                }
                File srcFile = new File(path);
                // Every occurrence of srcPath is replaced. With srcPath "/a/b" and targetPath
                // "/c", "/a/b/x/y.jpg" becomes "/c/x/y.jpg", and the folder made below is "/c/x".
                File dstFile = new File(path.replace(srcPath, targetPath));

                File file = new File(dstFile.getPath().substring(0, dstFile.getPath().lastIndexOf("/")));
                file.mkdirs();
                //源文件存在且目标文件不存在时才复制
                if (srcFile.exists() && !dstFile.exists() && FileUtils.getFileSize(srcFile) > 1) {
                    // The directory argument is the destination path with the file name text
                    // removed, so "/c/x/y.jpg" with name "y.jpg" gives "/c/x/". No length check
                    // follows, so the source is deleted below once this call returns without
                    // throwing.
                    DocumentFileHelper.INSTANCE.copyFileToWaDir(UIUtils.getContext(), srcFile, dstFile.getPath().replace(srcFile.getName(), ""));
                }
                // Also reached when the copy was skipped, for example because the destination
                // already existed, so the source is deleted then too.
                srcFile.delete();
                deleteParentFile(srcFile.getParentFile());
            }
        } catch (Exception e) {
            KLog.e("copyFolder" + e.getLocalizedMessage());
            return false;
        }
        return true;
    }

    /**
     * 删除无法列出内容的目录或名为 Media 的空目录，并继续检查其上级目录
     */
    private void deleteParentFile(File file) {
        String[] list = file.list();
        // Since && binds tighter than ||, a directory with a null list is deleted whatever its
        // name, and an empty one only when named Media. The recursion stops at the first parent
        // that fails this test.
        if (null == list || list.length == 0 && "Media".equals(file.getName())) {
            File parentFile = file.getParentFile();
            file.delete();
            deleteParentFile(parentFile);
        }
    }

    /**
     * 使用文件通道的方式复制文件
     *
     * @param s 源文件
     * @param t 复制到的新文件
     */
    public void fileChannelRead(File s, File t) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            fis = new FileInputStream(s);
            fos = new FileOutputStream(t);
            inChannel = fis.getChannel();
            outChannel = fos.getChannel();
            // Files under 502400 bytes use a single transferTo call. Larger ones are streamed
            // through a 4096-byte buffer, flipped before each write and cleared before the next
            // read.
            if (inChannel.size() < 502400) {
                //这个方式来复制文件
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } else {
                ByteBuffer buffer = ByteBuffer.allocate(4096);
                while (inChannel.read(buffer) != -1) {
                    buffer.flip();
                    outChannel.write(buffer);
                    buffer.clear();
                }
                buffer.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inChannel != null) {
                    inChannel.close();
                }
                if (outChannel != null) {
                    outChannel.close();
                }
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        KLog.d(Thread.currentThread().getName(), "copy data count:" + dataList.size() + "  to  " + targetPath);
        // The boolean result is ignored, so the callback fires even after an interruption or
        // exception.
        copyFolder2(dataList, srcPath, targetPath);
        KLog.d(Thread.currentThread().getName(), "finish");
        // The callback gets the first path (srcPath if dataList is empty) and an empty list, and the
        // reference is dropped after one use.
        fileSearchCallBack.onSearchFinish(dataList.isEmpty() ? srcPath : dataList.get(0), new ArrayList<>());
        fileSearchCallBack = null;
    }
}
