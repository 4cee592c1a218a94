/*
 * Recursively collects the paths of regular files under a local directory, and run hands them to
 * the callback keyed by the source path. listFiles skips names starting with "." and files whose
 * FileUtils.getFileSize is at most 1. It descends into subdirectories and stops once the shared
 * ConstantStatus interruption flag is set.
 */
package mt.cydalin.baselibrary.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mt.cydalin.baselibrary.config.ConstantStatus;
import mt.cydalin.baselibrary.utils.klog.KLog;

import org.jetbrains.annotations.NotNull;

public class FileSearchRunnable implements Runnable {

    private String srcPath;
    private FileSearchCallBack fileSearchCallBack;

    /**
     * only use file path
     *
     * @param srcPath
     * @param fileSearchCallBack
     */
    public FileSearchRunnable(@NotNull String srcPath, @NotNull FileSearchCallBack fileSearchCallBack) {
        this.srcPath = srcPath;
        this.fileSearchCallBack = fileSearchCallBack;
    }

    public static List<String> listFiles(File f) {
        List<String> list = new ArrayList<>();
        listFiles(list, f);
        return list;
    }

    @Override
    public void run() {
        KLog.d(Thread.currentThread().getName(), "search data :path-->" + srcPath);
        List<String> files = listFiles(new File(srcPath));
        KLog.d(Thread.currentThread().getName(), "search data :finish count-->" + files.size());
        fileSearchCallBack.onSearchFinish(srcPath, files);
        fileSearchCallBack = null;
    }


    public static void listFiles(List<String> list, File f) {
        // listFiles returns null for a non-directory or an unreadable directory, and then nothing
        // is added.
        File[] files = f.listFiles();
        if (files != null) {
            for (File file : files) {
                if (ConstantStatus.INSTANCE.getThreadTaskNeedInterrupted()) {
                    // This return leaves only the current level. Each parent loop checks the flag
                    // again on its next entry, so the whole walk unwinds.
                    return;
                }
                if (file.isFile()) {
                    if (file.getName().startsWith(".")) {
                        continue;
                    }
                    if (FileUtils.getFileSize(file) <= 1) {
                        continue;
                    }
                    list.add(file.getPath());
                } else if (file.isDirectory()) {// folder: recurse
                    listFiles(list, file);
                }
            }
        }
    }
}
