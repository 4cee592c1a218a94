/*
 * Moves a file tree from one path to another: run hands both paths to copyFolder2, which walks the
 * source recursively, copies each file through fileChannelRead and deletes each source entry once
 * it is handled. Every call of copyFolder2 first reads the shared ConstantStatus interrupt flag
 * and returns false once it is set. A failed copy inside fileChannelRead removes the half-written
 * target and comes back as an exception, which copyFolder2 turns into false. deleteFileFolder is a
 * separate recursive delete that prints its errors instead of passing them on.
 */
package mt.cydalin.baselibrary.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import mt.cydalin.baselibrary.config.ConstantStatus;
import mt.cydalin.baselibrary.utils.klog.KLog;

/**
 * delete folder
 * Merge folder
 */
public class FileCopyRunnable implements Runnable {

    private String srcPath;

    private String targetPath;

    public FileCopyRunnable(String srcPath, String targetPath) {
        this.srcPath = srcPath;
        this.targetPath = targetPath;
    }

    /**
     * Returns true when this level ran without an exception, since the results of the recursive
     * child calls are not checked. The interrupt flag is read on every call, so once it is set
     * each remaining child returns false at once.
     */
    public boolean copyFolder2(File src, File target) {
        if (ConstantStatus.INSTANCE.getThreadTaskNeedInterrupted()) {
            return false;
        }
        try {
            if (src.isDirectory()) {
                //如果文件夹不存在，则建立新文件夹
                target.mkdirs();
                //读取文件夹下的文件
                String[] files = src.list();
                for (String fileName : files) {
                    //构建源文件
                    File sourceFile = new File(src, fileName);
                    //构建目标文件
                    File targetFile = new File(target, fileName);
                    //递归调用
                    copyFolder2(sourceFile, targetFile);
                }
                // The directory is deleted after its children, and File.delete removes only an
                // empty directory, so any child left behind keeps it in place.
                src.delete();
            } else {
                //复制文件
                if (src.exists()) {
                    // An existing target is kept and not overwritten, yet the source file is still
                    // deleted below.
                    if (!target.exists()) {
                        fileChannelRead(src, target);
                    }
                }
                src.delete();
            }
            return true;
        } catch (Exception e) {
            // Failures end here and return false, including the RuntimeException that
            // fileChannelRead throws after removing a partial target.
            KLog.e("copyFolder" + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Deletes depth first, children before their directory; any exception, such as one from a null
     * listing, is printed and stops the walk at that level.
     */
    public void deleteFileFolder(File file) {
        try {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFileFolder(files[i]);
                }
                file.delete();
            } else {
                if (file.exists()) {
                    try {
                        file.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void fileChannelRead(File s, File t) {
        FileInputStream fi = null;
        FileOutputStream fo = null;
        FileChannel in = null;
        FileChannel out = null;
        try {
            fi = new FileInputStream(s);
            // Opening the output stream creates or truncates t; copyFolder2 calls this only when t
            // does not yet exist.
            fo = new FileOutputStream(t);
            in = fi.getChannel();//得到对应的文件通道
            out = fo.getChannel();//得到对应的文件通道
            // Files under 502400 bytes take a single transferTo call; larger ones are copied in
            // 4096-byte chunks, so a 1,000,000-byte file takes 245 reads with data before read
            // returns -1.
            if (in.size() < 502400L) {
                in.transferTo(0, in.size(), out);//连接两个通道，并且从in通道读取，然后写入out通道
            } else {
                ByteBuffer buffer = ByteBuffer.allocate(1024 * 4);
                // flip before the write exposes only the bytes just read, and clear afterwards
                // readies the buffer for the next read.
                while (in.read(buffer) != -1) {
                    ((Buffer) buffer).flip();
                    out.write(buffer);
                    ((Buffer) buffer).clear();
                }
            }
        } catch (Exception e) {
            // Exceptions are passed on and the partial copy removed, so callers can tell a partial
            // copy from a full one.
            e.printStackTrace();
            t.delete();
            throw new RuntimeException(e);
        } finally {
            // Channels are closed before their streams; if one close throws, it is printed and the
            // closes after it are skipped.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
                if (fi != null) {
                    fi.close();
                }
                if (fo != null) {
                    fo.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 文件复制操作
     */
    @Override
    public void run() {
        Log.d(Thread.currentThread().getName(), "start:" + srcPath + "  to  " + targetPath);
        // The move runs on the calling thread, and the boolean result of copyFolder2 is not passed
        // on; only start and finish are logged.
        copyFolder2(new File(srcPath), new File(targetPath));
        Log.d(Thread.currentThread().getName(), "finish");
    }
}
