/*
 * Builds zip archives from files on disk with java.util.zip. ZipFolder keeps the folder tree by
 * recursing through ZipFiles, which carries the in-archive prefix down each level. zipFileList and
 * zipLogDir instead write flat archives whose entries are bare file names, each copied by zipFile.
 * Every path skips names starting with "placeholder". zipFolder(Context) wraps zipLogDir in a
 * Runnable for the caller to schedule, and zipLogDir reports through the optional Callback held in
 * the instance.
 */
package mt.cydalin.baselibrary.utils.klog;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import mt.cydalin.baselibrary.utils.FileUtils;

public class ZipUtil {

    // 判断是否是文件夹, 递归压缩
    private static void ZipFiles(String folderString, String fileString, String fileStr, ZipOutputStream zipOutputSteam) throws Exception {
        if (zipOutputSteam == null)
            return;
        File file = new File(fileString + fileStr);
        if (file.isFile()) {
            ZipEntry zipEntry;
            if (TextUtils.isEmpty(folderString)) {
                zipEntry = new ZipEntry(fileStr);
            } else {
                zipEntry = new ZipEntry(folderString + fileStr);
            }
            FileInputStream inputStream = new FileInputStream(file);
            zipOutputSteam.putNextEntry(zipEntry);

            int len;
            byte[] buffer = new byte[4096];

            while ((len = inputStream.read(buffer)) != -1) {
                zipOutputSteam.write(buffer, 0, len);
            }
            inputStream.close();
            zipOutputSteam.closeEntry();
        } else {
            //文件夹
            File[] fileList = file.listFiles();
            //没有子文件和压缩
            if (fileList != null && fileList.length > 0) {
                // Empty directories and paths that do not exist are left out entirely, because
                // listFiles returns an empty array or null for them; only a directory with at
                // least one child gets its own entry ending in a separator.
                ZipEntry zipEntry;
                if (TextUtils.isEmpty(folderString)) {
                    zipEntry = new ZipEntry(fileStr + File.separator);
                } else {
                    zipEntry = new ZipEntry(folderString + fileStr + File.separator);
                }
                zipOutputSteam.putNextEntry(zipEntry);
                for (int i = 0; i < fileList.length; i++) {
                    // Children whose names start with "placeholder" are skipped, together with
                    // everything beneath them.
                    if (!fileList[i].getName().startsWith("placeholder")) {
                        if (TextUtils.isEmpty(folderString)) {
                            // The child's prefix is the current prefix plus this directory's name,
                            // so entry names mirror the tree below the root folder.
                            ZipFiles(fileList[i].getParentFile().getName() + "/", fileList[i].getParent() + "/", fileList[i].getName(), zipOutputSteam);
                        } else {
                            ZipFiles(folderString + fileList[i].getParentFile().getName() + "/", fileList[i].getParent() + "/", fileList[i].getName(), zipOutputSteam);
                        }
                    }
                }
                zipOutputSteam.closeEntry();
            }
        }
    }

    /**
     * 压缩文件
     *
     * @param folderString     文件夹的路径
     * @param fileNameAbsolute 压缩后文件的绝对路径
     * @throws Exception
     */
    public static void ZipFolder(String folderString, String fileNameAbsolute) throws Exception {
        ZipOutputStream zipOutputSteam = new ZipOutputStream(new FileOutputStream(fileNameAbsolute));
        File file = new File(folderString);
        // The folder's own name becomes the top-level directory in the archive; if folderString
        // names a plain file, the archive holds just that one entry.
        ZipFiles("", file.getParent() + File.separator, file.getName(), zipOutputSteam);
        zipOutputSteam.finish();
        zipOutputSteam.close();
    }


    /**
     * 压缩单个文件
     *
     * @param zos
     * @param fileName
     * @param srcFile
     */
    private static void zipFile(ZipOutputStream zos, String fileName, File srcFile) {
        // Errors are printed rather than thrown, so the caller carries on. A file that cannot be
        // opened is simply missing from the result, and so is one whose name already exists in the
        // archive, because putNextEntry rejects duplicates with a ZipException.
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(srcFile);

            byte[] buffer = new byte[1024];
            //每个文件压缩前，必须先调用这个方法
            zos.putNextEntry(new ZipEntry(fileName));

            int bufferReadCount;

            while ((bufferReadCount = fis.read(buffer)) != -1) {
                zos.write(buffer, 0, bufferReadCount);
            }

            fis.close();
            //压缩完一个文件后，必须调用这个方法
            zos.closeEntry();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * 批量压缩
     *
     * @param files 文件路径列表
     * @param path  压缩包的路径和名字
     * @return
     */
    public static boolean zipFileList(List<File> files, String path) {
        // Returns true only when the list was non-empty and the archive was written without an
        // IOException; an empty list creates no file. Only existing plain files are added, each
        // under its bare name, so directories are ignored and among same-named files from
        // different folders only the first is kept.
        boolean state = false;
        File zipFile = new File(path);
        try {
            if (files.size() > 0) {
                FileOutputStream fos = new FileOutputStream(zipFile.getAbsolutePath());
                ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));

                for (File file : files) {
                    //沒有子文件的
                    if (file.exists() && file.isFile()) {
                        if (!file.getName().startsWith("placeholder")) {
                            zipFile(zos, file.getName(), file);
                        }
                    }
                }
                zos.flush();
                zos.close();
                fos.close();
                state = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return state;
    }

    /**
     * Optional listener notified by zipLogDir; while it is null, no notification is sent.
     */
    private ZipUtil.Callback mCallback;

    public interface Callback {

        void onUploadSuccess();
    }

    public void setCallback(ZipUtil.Callback mCallback) {
        this.mCallback = mCallback;
    }

    /**
     * Only builds the task; nothing is read or written until the caller runs it. The archive goes
     * into the app's external files directory, under a name made unique per millisecond by the
     * current time.
     */
    public Runnable zipFolder(Context context) {
        return new Runnable() {
            @Override
            public void run() {
                String zipFileName = "WhutsapperZip" + "-" + System.currentTimeMillis() + ".zip";


                File zipFile = new File(context.getExternalFilesDir(null), zipFileName);

                File logDir = new File(FileUtils.getStorageLogDir());

                //压缩文件
                zipLogDir(logDir, zipFile);

            }
        };
    }

    /**
     * Flattens up to three levels of logDir into one archive of bare file names, so the folder
     * structure is lost and a repeated name keeps only its first copy. At the third level every
     * child is passed to zipFile without the name and type checks used above.
     */
    public void zipLogDir(File logDir, File zipFile) {
        //文件夹是否存在
        if (logDir.exists()) {
            ZipOutputStream zos = null;
            try {
                File[] files = logDir.listFiles();
                if (files != null && files.length > 0) {
                    FileOutputStream fos = new FileOutputStream(zipFile.getAbsolutePath());
                    zos = new ZipOutputStream(new BufferedOutputStream(fos));
                    for (File file : files) {
                        if (file.isFile() && !file.getName().startsWith("placeholder")) {
                            zipFile(zos, file.getName(), file);

                        } else if (file.isDirectory() && !file.getName().startsWith("placeholder")) {
                            File[] files1 = file.listFiles();
                            for (File file1 : files1) {
                                if (file1.isFile() && !file1.getName().startsWith("placeholder")) {
                                    zipFile(zos, file1.getName(), file1);
                                } else if (file1.isDirectory() && !file1.getName().startsWith("placeholder")) {
                                    File[] files2 = file1.listFiles();
                                    for (File file2 : files2) {
                                        zipFile(zos, file2.getName(), file2);
                                    }
                                }

                            }
                        }
                    }
                    zos.flush();
                    zos.close();
                    fos.close();
                }
                // The callback fires whenever logDir exists and no IOException occurred, including
                // when the directory is empty and no archive was created.
                if (mCallback != null) {
                    mCallback.onUploadSuccess();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
