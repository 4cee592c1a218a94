/*
 * Provides static file helpers for an app that moves chat backups between platforms. It builds
 * storage paths under a settable root, turns content URIs into file paths, and copies, sizes,
 * lists, renames and deletes files and folders. It also formats sizes and scales bitmaps. Most
 * path getters first read the trans type from SaveUtils.getTransType() and then pick the variant
 * for that type. Getters that return a directory create it with makeDir when it is missing, so a
 * call also sets up the folder. All helpers share static state: rootPath (changed by
 * setAppRootPath), the two timestamps that name temporary database folders, the cached sdcardPath
 * and the shared files list used by getFilesAllFile.
 */
package mt.cydalin.baselibrary.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import docfile.CryptDocFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.FormatFlagsConversionMismatchException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import mt.cydalin.baselibrary.BaseApplication;
import mt.cydalin.baselibrary.utils.klog.KLog;

public class FileUtils {
    /**
     * When rootPath contains this marker, the storage, log, home and to-Android getters switch to
     * their alternate nested layouts.
     */
    private static final String MobileTrans = "MobileTrans";
    /**
     * Used as the app folder name for trans type 3 and as the last segment of
     * getCloudCryptSourceDir.
     */
    private static final String cloudFile = "google-drive";
    /**
     * Used as the package name for trans type 3 and as the media folder in the to-Android backup
     * paths that saveIosBackupDir builds.
     */
    private static final String cloudPackage = "com.examplecorp.wutsapper.android";
    /**
     * Names the temporary database folder for the wa_app, wss_app, wallpapers and sticker paths.
     * Its start value is set by the chained assignment in the runtimeMillisMsg initializer, so
     * both timestamps begin equal.
     */
    private static long runtimeMillisMss;
    /**
     * Cache for getSDCardDir. The first call fills it and no shown code resets it, so later trans
     * type changes do not move it.
     */
    private static String sdcardPath;
    /**
     * Defaults to the device data directory path. Every storage and home getter builds on it, so
     * setAppRootPath must run before those getters are used to place folders elsewhere.
     */
    private static String rootPath = Environment.getDataDirectory().getPath();
    /**
     * Accumulator shared by every getFilesAllFile call. It is returned itself, not copied, so
     * results pile up across calls until getAllDirectoryFiles clears it.
     */
    private static List<File> files = new ArrayList();
    /**
     * Names the temporary database folder for the msgstore, ContactInfo and chatsettings paths.
     * The chained assignment gives both timestamps the same class-load time.
     */
    private static long runtimeMillisMsg = runtimeMillisMss = System.currentTimeMillis();

    /**
     * Returns a path with no trailing separator, so callers append "/" themselves, as
     * getToAndStorageLogDir does. Under a root that holds the marker, the log folder sits one
     * level deeper, inside the alternate app folder.
     */
    public static String getStorageLogDir() {
        String stroagePath = rootPath + "/examplecorp/whutsapper_log";
        if (rootPath.contains(MobileTrans)) {
            stroagePath = rootPath + "/examplecorp/wutstoios/whutsapper_log";
        }
        File logDir = new File(stroagePath);
        if (!logDir.exists()) {
            makeDir(logDir);
        }
        return stroagePath;
    }

    /**
     * Only trans type 1 appends "/wb/" and so ends with a separator. Every other type returns
     * getStorageDir unchanged with no trailing separator, so callers cannot assume either form.
     */
    public static String getStorageDirDesktop() {
        String stroagePath = getStorageDir();
        if (SaveUtils.getTransType() == 1) {
            stroagePath = stroagePath + "/wb/";
        }
        File logDir = new File(stroagePath);
        if (!logDir.exists()) {
            makeDir(logDir);
        }
        return stroagePath;
    }

    /**
     * Base folder for the key file getters and the temporary Databases folder. It has no trailing
     * separator, which is why those callers prefix their names with "/".
     */
    public static String getStorageDir() {
        String stroagePath = rootPath + "/examplecorp/whutsapper";
        if (rootPath.contains(MobileTrans)) {
            stroagePath = rootPath + "/examplecorp/wutstoios";
        }
        File logDir = new File(stroagePath);
        if (!logDir.exists()) {
            makeDir(logDir);
        }
        return stroagePath;
    }

    /**
     * The trailing "/" lets callers append a timestamp directly. For example, a timestamp of
     * 123456 gives ".../Databases/123456".
     */
    public static String getStorageTempDbDir() {
        String stroagePath = getStorageDir() + "/Databases/";
        File logDir = new File(stroagePath);
        if (!logDir.exists()) {
            makeDir(logDir);
        }
        return stroagePath;
    }

    /**
     * Gives null whenever getUriPath cannot resolve the URI. Otherwise it wraps the path without
     * checking that the file exists.
     */
    public static File getUriFile(Context context, Uri uri) {
        String pathByUri = getUriPath(context, uri);
        if (pathByUri == null) {
            return null;
        }
        return new File(pathByUri);
    }

    /**
     * Checks document URIs by authority first, then plain content URIs, then file URIs. Anything
     * else, including an external storage document on a non-primary volume, gives null.
     */
    public static String getUriPath(Context context, Uri uri) {
        Uri contentUri;
        if (uri == null) {
            return null;
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                String docId = DocumentsContract.getDocumentId(uri);
                // A document id such as "primary:Download/a.txt" splits into the volume and the
                // relative path. Only the primary volume maps to the external storage directory,
                // giving "<external>/Download/a.txt".
                String[] split = docId.split(":");
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                String id = DocumentsContract.getDocumentId(uri);
                // The download document id is parsed as a long and appended to the public
                // downloads URI. The row's _data column is then read from that URI.
                Uri downloadUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id).longValue());
                return getDataColumn(context, downloadUri, null, null);
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                String mediaDocId = DocumentsContract.getDocumentId(uri);
                // The media id has the form "type:rowId". For example, "image:42" queries the
                // Images table with _id=42. Types other than image, video and audio give null.
                String[] mediaSplit = mediaDocId.split(":");
                String type = mediaSplit[0];
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else {
                    contentUri = "audio".equals(type) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : null;
                }
                if (contentUri == null) {
                    return null;
                }
                return getDataColumn(context, contentUri, "_id=?", new String[]{mediaSplit[1]});
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // For this authority the last path segment of the URI is returned as the path, without
            // querying any provider.
            if ("com.google.android.apps.photos.content".equals(uri.getAuthority())) {
                return uri.getLastPathSegment();
            }
            // Any other content URI is queried directly for its _data column.
            return getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * Projects only the _data column and returns its value from the first row. It returns null
     * when the provider gives no cursor or no rows. The cursor is closed on every path, and any
     * exception is rethrown after closing.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                String string = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                cursor.close();
                return string;
            }
            if (cursor != null) {
                cursor.close();
            }
            return null;
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
    }

    /**
     * Null or empty paths give 0 before any File is built.
     */
    public static long getFileSize(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return 0L;
        }
        return getFileSize(new File(filePath));
    }

    /**
     * Null or empty paths give 0. A path naming a regular file also gives 0, because
     * getFolderSize(File) counts only the entries of a listing.
     */
    public static long getFolderSize(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return 0L;
        }
        return getFolderSize(new File(filePath));
    }

    /**
     * A regular file gives its length. A directory gives the sum of all nested file lengths,
     * recursing into subdirectories. A missing path gives 0, and any exception is logged and gives
     * 0.
     */
    public static long getFileSize(File f) {
        if (f == null) {
            return 0L;
        }
        try {
            if (f.exists()) {
                long size = 0;
                if (!f.isDirectory()) {
                    return NumberUtils.toLong(f.length());
                }
                File[] flist = f.listFiles();
                for (int i = 0; i < flist.length; i++) {
                    if (flist[i].isDirectory()) {
                        size += getFileSize(flist[i]);
                    } else {
                        size += NumberUtils.toLong(flist[i].length());
                    }
                }
                return size;
            }
            return 0L;
        } catch (Exception e) {
            KLog.e("getFileSize", "getFileSize: " + e.getLocalizedMessage());
            return 0L;
        }
    }

    /**
     * Unlike getFileSize, this counts only the contents of a listing: a regular file has no
     * listing and gives 0. Empty or unreadable directories add nothing, a missing path gives 0,
     * and exceptions are logged and give 0.
     */
    public static long getFolderSize(File file) {
        if (file == null) {
            return 0L;
        }
        long size = 0;
        try {
            if (file.exists()) {
                File[] fileList = file.listFiles();
                if (fileList != null && fileList.length != 0) {
                    for (File f : fileList) {
                        if (f.isDirectory()) {
                            size += getFolderSize(f);
                        } else {
                            size += NumberUtils.toLong(f.length());
                        }
                    }
                }
                return size;
            }
        } catch (Exception e) {
            KLog.e("getFolderSize", "getFolderSize: " + e.getLocalizedMessage());
        }
        return 0L;
    }

    /**
     * Copies oldFile into the path desc, replacing any existing file there. It returns false for a
     * null argument or when opening or transferring throws. A failure while closing is only
     * printed and still returns true.
     */
    public static boolean copyDescFile(File oldFile, String desc) {
        if (oldFile != null && desc != null) {
            File newFile = new File(desc);
            if (newFile.exists()) {
                newFile.delete();
            }
            try {
                // A failed create is only printed. Opening the output stream below still creates
                // or truncates the file.
                newFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                FileInputStream ins = new FileInputStream(oldFile);
                FileOutputStream out = new FileOutputStream(newFile);
                FileChannel inc = ins.getChannel();
                FileChannel outc = out.getChannel();
                // Copies from position 0 for the whole current size of the source channel in one
                // transferTo call.
                inc.transferTo(0L, inc.size(), outc);
                try {
                    inc.close();
                    outc.close();
                    ins.close();
                    out.close();
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    return true;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * An existing destination directory is cleared before copying. A source path that does not
     * exist, or a folder copied onto itself, returns true without copying anything. Any exception
     * gives false.
     */
    public static boolean copyFolder(File sourceFolder, File destFolder) {
        try {
            // Comparing canonical files matches different spellings of the same path, such as
            // "a/./b" and "a/b". This stops a folder from being cleared and copied onto itself.
            if (sourceFolder.getCanonicalFile().equals(destFolder.getCanonicalFile())) {
                return true;
            }
            if (sourceFolder.isDirectory()) {
                if (destFolder.exists()) {
                    KLog.d("copyFolder", "copyFolder find new directory exists.");
                    // deleteFileFolder removes only regular files, so any old subdirectories of
                    // the destination stay in place as empty folders.
                    deleteFileFolder(destFolder);
                }
                destFolder.mkdirs();
                String[] files = sourceFolder.list();
                for (String file : files) {
                    File sourceFile = new File(sourceFolder, file);
                    File destFile = new File(destFolder, file);
                    // Each entry is copied by recursion. The boolean from the nested call is not
                    // checked, so this call still returns true after a nested failure that did not
                    // throw.
                    copyFolder(sourceFile, destFile);
                }
            } else if (sourceFolder.exists()) {
                InputStream in = new FileInputStream(sourceFolder);
                OutputStream out = new FileOutputStream(destFolder);
                byte[] buf = new byte[1024];
                while (true) {
                    // Copies in 1024-byte blocks. read returns -1 at end of stream, which ends the
                    // loop and closes both streams.
                    int len = in.read(buf);
                    if (len > 0) {
                        out.write(buf, 0, len);
                    } else {
                        in.close();
                        out.close();
                        return true;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            KLog.e("copyFolder" + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * A missing source gives false. Missing parent folders are created, and an existing target is
     * deleted and recreated. Both streams are closed in the finally block on every path, and any
     * exception is logged and gives false.
     */
    public static boolean copyFile(String oldPath, String newPath) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            if (!new File(oldPath).exists()) {
                return false;
            }
            in = new FileInputStream(oldPath);
            File targetFile = new File(newPath);
            File parentFile = targetFile.getParentFile();
            if (parentFile != null && !parentFile.exists()) {
                parentFile.mkdirs();
            }
            if (targetFile.exists()) {
                KLog.d("copyFile", "copyFile find new file exists.path=" + newPath);
                targetFile.delete();
                KLog.v("copyFile", "copyFile find new file exists.delete finish.");
            }
            targetFile.createNewFile();
            out = new FileOutputStream(targetFile);
            byte[] buffer = new byte[20240];
            while (true) {
                int length = in.read(buffer);
                if (length == -1) {
                    break;
                }
                out.write(buffer, 0, length);
            }
            return true;
        } catch (Exception e) {
            KLog.e("copyFile", "copyFile: " + e.getLocalizedMessage());
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Works like copyFile, except that an existing target is kept. The output is also flushed
     * before returning.
     */
    public static boolean copyFileNoDelete(String oldPath, String newPath) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            if (!new File(oldPath).exists()) {
                return false;
            }
            in = new FileInputStream(oldPath);
            File targetFile = new File(newPath);
            File parentFile = targetFile.getParentFile();
            if (parentFile != null && !parentFile.exists()) {
                parentFile.mkdirs();
            }
            // An existing target is left untouched and counts as success.
            if (targetFile.exists()) {
                return true;
            }
            targetFile.createNewFile();
            out = new FileOutputStream(targetFile);
            byte[] buffer = new byte[20240];
            while (true) {
                int length = in.read(buffer);
                if (length == -1) {
                    break;
                }
                out.write(buffer, 0, length);
            }
            out.flush();
            return true;
        } catch (Exception e) {
            KLog.e("copyFile", "copyFile: " + e.getLocalizedMessage());
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Resolves localPath against both the new media layout and the old root layout. If neither is
     * a regular file, the old path is returned. Otherwise the newer non-empty file wins, and an
     * empty or missing file counts as time 0.
     */
    public static String getWutsRealFilePath(String localPath) {
        String wutsNewPath = getWutsNewDir() + localPath;
        String wutsOldPath = getWutsOldDir() + localPath;
        File wutsNewFile = new File(wutsNewPath);
        File wutsOldFile = new File(wutsOldPath);
        if ((!wutsNewFile.exists() || !wutsNewFile.isFile()) && (!wutsOldFile.exists() || !wutsOldFile.isFile())) {
            return wutsOldPath;
        }
        long aTime = wutsNewFile.exists() && getFileSize(wutsNewFile) > 0 ? NumberUtils.toLong(wutsNewFile.lastModified()) : 0L;
        long bTime = wutsOldFile.exists() && getFileSize(wutsOldFile) > 0 ? NumberUtils.toLong(wutsOldFile.lastModified()) : 0L;
        // Ties go to the old path. For example, a new file modified at 2000 and an old one at 1000
        // give the new path. Two empty files give 0 and 0, so the old path is returned.
        if (aTime > bTime) {
            KLog.e("getWutsRealFilePath", "getWutsRealFilePath: wutsNewPath--" + wutsNewPath);
            return wutsNewPath;
        }
        KLog.e("getWutsRealFilePath", "getWutsRealFilePath: wutsOldPath--" + wutsOldPath);
        return wutsOldPath;
    }

    /**
     * Returns every regular file under file, depth first, as path strings in a fresh list.
     */
    public static List<String> listFiles(File file) {
        ArrayList<String> list = new ArrayList<>();
        listFiles(list, file);
        return list;
    }

    /**
     * Appends to the caller's list rather than replacing it. A path that is not a readable
     * directory gives a null listing and adds nothing.
     */
    public static void listFiles(List<String> paths, File file) {
        File[] listFiles = file.listFiles();
        if (listFiles != null) {
            for (File child : listFiles) {
                if (child.isFile()) {
                    paths.add(child.getPath());
                } else if (child.isDirectory()) {
                    listFiles(paths, child);
                }
            }
        }
    }

    /**
     * Any throwable from building or checking the document file is printed, logged and reported as
     * false.
     */
    public static boolean doesDocumentFileExist(Context context, Uri uri) {
        try {
            CryptDocFile pathDocFile = CryptDocFile.fromUri(context, uri);
            return pathDocFile != null && pathDocFile.exists();
        } catch (Throwable tr) {
            tr.printStackTrace();
            KLog.e("FileUtils:doesDocumentFileExist", tr);
            return false;
        }
    }

    /**
     * Opens the source file and hands the stream to the other overload, which closes it. A missing
     * source throws FileNotFoundException to the caller.
     */
    public static boolean writeToLocal(String appHomeDir, String fileName, String objFilePath) throws Exception {
        FileInputStream fin = new FileInputStream(new File(objFilePath));
        return writeToLocal(appHomeDir, fileName, fin);
    }

    /**
     * Writes the stream to appHomeDir + "/" + fileName, truncating any existing file. createDir
     * returns false for an existing folder, but that result is ignored, so an existing folder is
     * fine. This method closes the caller's input stream as well as its own output.
     */
    public static boolean writeToLocal(String appHomeDir, String fileName, InputStream in) {
        FileOutputStream out = null;
        try {
            try {
                createDir(appHomeDir);
                String targetFilePath = appHomeDir + "/" + fileName;
                byte[] buffer = new byte[1024];
                out = new FileOutputStream(targetFilePath);
                while (true) {
                    int size = in.read(buffer);
                    if (size != -1) {
                        out.write(buffer, 0, size);
                        // Flushes after every 1024-byte block, not only at the end.
                        out.flush();
                    } else {
                        out.close();
                        return true;
                    }
                }
            } catch (Exception e) {
                KLog.e("writeToLocal", "writeToLocal: " + e.getLocalizedMessage());
                return false;
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null for a missing file, an empty file or an I/O error. Otherwise the array is sized
     * from available() and filled by a single read call.
     */
    public static byte[] readFileToByteArray(String fileName) {
        File file = new File(fileName);
        if (!file.exists()) {
            Log.e("ContentValues", "File doesn't exist!");
            return null;
        }
        FileInputStream fis = null;
        try {
            try {
                try {
                    fis = new FileInputStream(file);
                    if (fis.getChannel().size() == 0) {
                        Log.d("ContentValues", "The FileInputStream has no content!");
                        return null;
                    }
                    byte[] bytes = new byte[fis.available()];
                    fis.read(bytes);
                    return bytes;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // A return inside finally replaces any earlier result, so a failed close gives
                    // null even after a successful read.
                    return null;
                }
            }
        }
    }

    /**
     * Opens the file in append mode and returns the still-open writer, so the caller must close
     * it. Texts of 5208 characters or fewer are written in one call without a flush.
     */
    public static FileWriter write2file(File f, String text) throws IOException {
        FileWriter fw = new FileWriter(f, true);
        String s = text;
        // Long texts are appended in chunks of 5000 characters.
        if (s.length() > 5208) {
            // For 12000 characters, the loop writes [0,5000) and [5000,10000). end then moves to
            // 15000 and is clamped to 12000, so [10000,12000) is written and the loop stops
            // because end has reached length.
            int start = 0;
            int end = 5000;
            int length = s.length();
            while (true) {
                if (end >= length) {
                    end = length;
                }
                fw.write(s.substring(start, end));
                fw.flush();
                start += 5000;
                int nextEnd = end + 5000;
                if (end >= length) {
                    break;
                }
                end = nextEnd;
            }
        } else {
            fw.write(s);
        }
        return fw;
    }

    /**
     * Replaces the file's content with data. force(true) pushes both the content and the file
     * metadata to storage before the channel closes. Errors are only logged.
     */
    public static void writeAndFlush(String file, byte[] data) {
        try {
            FileOutputStream fos = new FileOutputStream(file);
            FileChannel fileChannel = fos.getChannel();
            fileChannel.write(ByteBuffer.wrap(data));
            fileChannel.force(true);
            fileChannel.close();
        } catch (Exception e) {
            KLog.e("writeAndFlush", "writeAndFlush: " + e.getLocalizedMessage());
        }
    }

    /**
     * Creates "<log dir>/connection/" and writes that path, in the platform default charset, into
     * connPath.txt in the storage log folder, replacing its old content. Any exception, including
     * from reading the application's log path, is logged and gives false.
     */
    public static boolean saveConnLogPath() {
        try {
            String logDirPath = BaseApplication.instance.getLogDirPath();
            String connPath = logDirPath + "/connection/";
            createDir(connPath);
            File file = new File(getStorageLogDir(), "connPath.txt");
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(connPath.getBytes());
            fos.close();
            KLog.d("saveConnLogPath", "saveConnLogPath: true");
            return true;
        } catch (Exception e) {
            KLog.e("saveConnLogPath", "saveConnLogPath: " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Returns false both when the folder already exists and when mkdirs fails, so false alone does
     * not mean the folder is missing.
     */
    public static boolean createDir(String path) {
        File dir = new File(path);
        if (dir.exists()) {
            KLog.d("createDir", "createDir: 创建目录" + path + "失败，目标目录已经存在");
            return false;
        }
        // dir was built before this step, so the added separator only changes the logged path, not
        // the folder that is created.
        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }
        if (dir.mkdirs()) {
            KLog.e("createDir", "createDir: 创建目录" + path + "成功！");
            return true;
        }
        KLog.e("createDir", "createDir: 创建目录" + path + "失败！");
        return false;
    }

    /**
     * mkdirs returns false for a folder that already exists, so an existing folder is logged and
     * returned as a failure.
     */
    public static boolean createDirOnNotExists(File destDir) {
        boolean success = destDir.mkdirs();
        Log.e("createDir", "createDir: 创建目录" + destDir.getAbsolutePath() + (success ? "成功！" : "失败！"));
        return success;
    }

    /**
     * Writes restore_path.txt into an Android-side run files folder. The file holds the matching
     * iOS-side run files path. For example, trans type 2 pairs ".../runfiles_gb/iosback/" on both
     * sides, and any type other than 1, 2 or 3 uses "runfiles/iosback/".
     */
    public static void saveIosBackupDir() {
        String wutsAndroidRootPath = getToAndAppHomeDir();
        String path = getSDCardDir().getPath();
        int type = SaveUtils.getTransType();
        String androidPath = path + "/Android/media/" + cloudPackage + "/wutstoandroid/runfiles/iosback/";
        // Under a home path that holds the marker, the Android-side folder comes from
        // getToAndStorageRunFilesDir, which applies the same per-type suffix itself.
        if (wutsAndroidRootPath.contains(MobileTrans)) {
            androidPath = getToAndStorageRunFilesDir() + "iosback/";
        } else if (type == 1) {
            androidPath = path + "/Android/media/" + cloudPackage + "/wutstoandroid/runfiles_wb/iosback/";
        } else if (type == 2) {
            androidPath = path + "/Android/media/" + cloudPackage + "/wutstoandroid/runfiles_gb/iosback/";
        } else if (type == 3) {
            androidPath = path + "/Android/media/" + cloudPackage + "/wutstoandroid/runfiles_cloud/iosback/";
        }
        File androidRunFiledir = new File(androidPath);
        androidRunFiledir.mkdirs();
        File androidDirFile = new File(androidRunFiledir, "restore_path.txt");
        String iosPath = getToAndAppHomeDir() + "runfiles/iosback/";
        if (type == 1) {
            iosPath = getToAndAppHomeDir() + "runfiles_wb/iosback/";
        } else if (type == 2) {
            iosPath = getToAndAppHomeDir() + "runfiles_gb/iosback/";
        } else if (type == 3) {
            iosPath = getToAndAppHomeDir() + "runfiles_cloud/iosback/";
        }
        try {
            // saveByteToFile replaces any existing file. Its exceptions are printed and not passed
            // on.
            saveByteToFile(androidDirFile.getPath(), null, iosPath.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getAppRootPath() {
        return rootPath;
    }

    /**
     * Changes only later path building. Folders already created under the old root stay there, and
     * sdcardPath is not affected.
     */
    public static void setAppRootPath(String appRootPath) {
        rootPath = appRootPath;
        Log.d("Wutsapper", "rootPath::" + rootPath);
    }

    /**
     * For example, with runtimeMillisMss at 123 this gives "<Databases>/123/wa_app.db". Only the
     * timestamp folder is created, not the database file.
     */
    public static String getWaTokenDbPath() {
        String filePath = getStorageTempDbDir() + runtimeMillisMss;
        File f = new File(filePath);
        if (!f.exists()) {
            makeDir(f);
        }
        return filePath + "/wa_app.db";
    }

    /**
     * Returns a folder path with a trailing "/". Only its parent timestamp folder is created here.
     */
    public static String getWallpapersAppDbPath() {
        String filePath = getStorageTempDbDir() + runtimeMillisMss;
        File f = new File(filePath);
        if (!f.exists()) {
            makeDir(f);
        }
        return filePath + "/wallpapers/";
    }

    public static String getStickerAppDbPath() {
        String filePath = getStorageTempDbDir() + runtimeMillisMss;
        File f = new File(filePath);
        if (!f.exists()) {
            makeDir(f);
        }
        return filePath + "/sticker/";
    }

    /**
     * Uses the msg timestamp, so after reCreateMsgStoreDbPath this file moves to the new folder
     * while the wa_app and wss_app paths stay in the old one.
     */
    public static String getContactsDbPath() {
        String filePath = getStorageTempDbDir() + runtimeMillisMsg;
        File f = new File(filePath);
        if (!f.exists()) {
            makeDir(f);
        }
        return filePath + "/ContactInfo.json";
    }

    public static String getWssAppDbPath() {
        String filePath = getStorageTempDbDir() + runtimeMillisMss;
        File f = new File(filePath);
        if (!f.exists()) {
            makeDir(f);
        }
        return filePath + "/wss_app.db";
    }

    public static String getMsgStoreDbPath() {
        String filePath = getStorageTempDbDir() + runtimeMillisMsg;
        File f = new File(filePath);
        if (!f.exists()) {
            makeDir(f);
        }
        return filePath + "/msgstore.db";
    }

    public static String getChatSettingsDbPath() {
        String filePath = getStorageTempDbDir() + runtimeMillisMsg;
        File f = new File(filePath);
        if (!f.exists()) {
            makeDir(f);
        }
        return filePath + "/chatsettingsbackup.db";
    }

    /**
     * Picks a file name prefix by trans type: type 3 uses "cloud_", 1 uses "wb_", 2 uses "gb_",
     * and any other type has no prefix. For example, type 1 with md5 "abc" ends in
     * "wb_key_wutsapper_abc".
     */
    public static String getPathKeyToAndroid(String md5) {
        int type = SaveUtils.getTransType();
        if (type == 3) {
            return getToAndStorageDir() + "/cloud_key_wutsapper_" + md5;
        }
        if (type == 1) {
            return getToAndStorageDir() + "/wb_key_wutsapper_" + md5;
        }
        if (type == 2) {
            return getToAndStorageDir() + "/gb_key_wutsapper_" + md5;
        }
        return getToAndStorageDir() + "/key_wutsapper_" + md5;
    }

    /**
     * Uses the same per-type prefixes as getPathKeyToAndroid, but under getStorageDir instead of
     * the to-Android folder.
     */
    public static String getPathKeyToIos(String md5) {
        int type = SaveUtils.getTransType();
        if (type == 3) {
            return getStorageDir() + "/cloud_key_wutsapper_" + md5;
        }
        if (type == 1) {
            return getStorageDir() + "/wb_key_wutsapper_" + md5;
        }
        if (type == 2) {
            return getStorageDir() + "/gb_key_wutsapper_" + md5;
        }
        return getStorageDir() + "/key_wutsapper_" + md5;
    }

    /**
     * Uses the per-type suffixes "_cloud", "_wb" and "_gb" before ".txt", appended directly to the
     * to-Android folder, which already ends with "/".
     */
    public static String getPathHashrandToAndroid() {
        int type = SaveUtils.getTransType();
        if (type == 3) {
            return getToAndStorageDir() + "hashrand_cloud.txt";
        }
        if (type == 1) {
            return getToAndStorageDir() + "hashrand_wb.txt";
        }
        if (type == 2) {
            return getToAndStorageDir() + "hashrand_gb.txt";
        }
        return getToAndStorageDir() + "hashrand.txt";
    }

    public static String getPathHashtagkeyToAndroid() {
        int type = SaveUtils.getTransType();
        if (type == 3) {
            return getToAndStorageDir() + "hashtagkey_cloud.txt";
        }
        if (type == 1) {
            return getToAndStorageDir() + "hashtagkey_wb.txt";
        }
        if (type == 2) {
            return getToAndStorageDir() + "hashtagkey_gb.txt";
        }
        return getToAndStorageDir() + "hashtagkey.txt";
    }

    /**
     * The default name places "key" before "64byte", while the prefixed names place "64byte_key"
     * after the prefix. Callers matching these files must account for both orders.
     */
    public static String getPath64ByteKeyToIos(String md5) {
        int type = SaveUtils.getTransType();
        if (type == 3) {
            return getStorageDir() + "/cloud_64byte_key_wutsapper_" + md5;
        }
        if (type == 1) {
            return getStorageDir() + "/wb_64byte_key_wutsapper_" + md5;
        }
        if (type == 2) {
            return getStorageDir() + "/gb_64byte_key_wutsapper_" + md5;
        }
        return getStorageDir() + "/key_64byte_wutsapper_" + md5;
    }

    /**
     * Deletes only regular files, recursing into subdirectories. Directories themselves, even when
     * emptied, are never removed. Exceptions are printed and not passed on.
     */
    public static void deleteFileFolder(File file) {
        try {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File f : files) {
                        deleteFileFolder(f);
                    }
                }
            } else if (file.exists()) {
                try {
                    file.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deleteFileSafety(String file) {
        try {
            // Only schedules deletion for when the JVM exits, so the file stays in place while the
            // process runs.
            new File(file).deleteOnExit();
        } catch (Exception e) {
        }
    }

    public static void deleteFolderFile(String filePath, boolean deleteThisPath) {
        KLog.d("deleteFolderFile", "deleteFolderFile delete path=" + filePath);
        deleteFolderFileLast(filePath, deleteThisPath);
    }

    public static void deleteFolderFile(File personalDir, boolean deleteThisPath) {
        deleteFolderFileLast(personalDir.getPath(), deleteThisPath);
    }

    /**
     * Children are always deleted, because the recursion passes true. The path itself is removed
     * only when deleteThisPath is set, and a directory only when it is empty after the children
     * pass. For example, with false on "a" holding "a/b/c.txt", c.txt and b go and a stays.
     */
    private static void deleteFolderFileLast(String filePath, boolean deleteThisPath) {
        if (!TextUtils.isEmpty(filePath)) {
            try {
                File file = new File(filePath);
                if (file.isDirectory()) {
                    File[] files = file.listFiles();
                    if (files != null) {
                        for (File file1 : files) {
                            deleteFolderFileLast(file1.getAbsolutePath(), true);
                        }
                    }
                }
                if (deleteThisPath) {
                    if (!file.isDirectory() && file.exists()) {
                        file.delete();
                    } else if (file.exists()) {
                        File[] filesList = file.listFiles();
                        if (filesList == null || filesList.length == 0) {
                            file.delete();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null or missing file counts as already deleted and gives true. Otherwise the result of
     * delete is returned.
     */
    public static boolean redirectDelete(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        try {
            KLog.d("redirectDelete", "redirectDelete delete path=" + file.getPath());
            return file.delete();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Renames the entry to its path plus the current milliseconds, then deletes the renamed entry.
     * If the rename fails, the delete targets a name that does not exist and the original stays.
     */
    private static void safelyDelete(File file) {
        if (file != null && file.exists()) {
            try {
                KLog.d("safelyDelete", "safelyDelete delete path=" + file.getPath());
                File file1 = new File(file.getAbsolutePath() + System.currentTimeMillis());
                file.renameTo(file1);
                file1.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Moves the file aside by appending the current milliseconds to its path, for example "a.db"
     * becomes "a.db" followed by the time. Nothing is deleted.
     */
    public static void safelyUpdate(File file) {
        if (file != null && file.exists()) {
            try {
                KLog.d("safelyUpdate", "safelyUpdate rename file path=" + file.getPath());
                file.renameTo(new File(file.getAbsolutePath() + System.currentTimeMillis()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works depth first: each child directory is emptied by recursion before it is renamed and
     * deleted, and the top folder is handled last. A missing path returns at once.
     */
    public static void deleteFileSafely(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteFileSafely(files[i].getAbsolutePath());
                }
                safelyDelete(files[i]);
            }
            safelyDelete(file);
            return;
        }
        safelyDelete(file);
    }

    public static void deleteFile(File file) {
        if (file != null && file.exists()) {
            KLog.d("deleteFile", "deleteFile: " + file.delete());
        }
    }

    /**
     * Any package lookup failure, such as a name that is not installed, gives false. Null or empty
     * names give false without a lookup.
     */
    public static boolean checkAppInstalled(Context context, String app_package_name) {
        if (app_package_name == null || app_package_name.isEmpty()) {
            return false;
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(app_package_name, 0);
            return packageInfo != null;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean checkEmail(String email) {
        boolean flag = false;
        try {
            Pattern regex = Pattern.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
            flag = regex.matcher(email).matches();
        } catch (Exception e) {
        }
        return flag;
    }

    public static void copyAssetsDirToSDCard(Context context, String assetsDirName, String sdCardPath) {
        KLog.d("copyAssetsDirToSDCard", "called:assetsDirName = [" + assetsDirName + "], sdCardPath = [" + sdCardPath + "]");
        try {
            // The asset manager lists nothing for a plain file, so an empty listing is treated as
            // a single file to copy.
            String[] remainAssetDirs = context.getAssets().list(assetsDirName);
            if (remainAssetDirs.length == 0) {
                InputStream myInput = context.getAssets().open(assetsDirName);
                byte[] buffer = new byte[1024];
                // The output name is the substring of the asset path from its last '/', which is
                // character code 47, matching the "/" check below. An existing output file is left
                // unchanged.
                File outFile = new File(sdCardPath + File.separator + assetsDirName.substring(assetsDirName.lastIndexOf(47)));
                if (!outFile.exists()) {
                    outFile.createNewFile();
                    FileOutputStream myOutput = new FileOutputStream(outFile);
                    while (true) {
                        int length = myInput.read(buffer);
                        if (length == -1) {
                            break;
                        }
                        myOutput.write(buffer, 0, length);
                    }
                    myOutput.flush();
                    myInput.close();
                    myOutput.close();
                    return;
                }
                return;
            }
            String currentPathDir = assetsDirName;
            if (assetsDirName.contains("/")) {
                // A folder is recreated under sdCardPath using only its last path segment. Each
                // entry is then copied by recursion into that new folder.
                currentPathDir = assetsDirName.substring(assetsDirName.lastIndexOf(47) + 1);
            }
            String currentSdCardPath = sdCardPath + File.separator + currentPathDir;
            File desDir = new File(currentSdCardPath);
            if (!desDir.exists()) {
                desDir.mkdirs();
            }
            for (String assetName : remainAssetDirs) {
                copyAssetsDirToSDCard(context, assetsDirName + File.separator + assetName, currentSdCardPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies one asset over destFile and returns true once the whole stream is written. An
     * IOException closes both streams and gives false. Other throwables are rethrown after the
     * streams are closed.
     */
    public static boolean copyFiles(Context context, final String srcAssetFile, final File destFile) {
        InputStream is = null;
        OutputStream os = null;
        try {
            try {
                is = context.getApplicationContext().getAssets().open(srcAssetFile);
                os = new FileOutputStream(destFile.getAbsolutePath());
                byte[] buf = new byte[1024];
                while (true) {
                    int read = is.read(buf);
                    if (read != -1) {
                        os.write(buf, 0, read);
                    } else {
                        try {
                            is.close();
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                }
            } catch (Throwable th) {
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // An IOException rethrown here reaches the outer catch, which closes the streams
                // again and returns false.
                throw th;
            }
        } catch (IOException e) {
            e.printStackTrace();
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
                return false;
            } catch (IOException closeError) {
                closeError.printStackTrace();
                return false;
            }
        }
    }

    /**
     * newName is a full path, not just a file name. The result of renameTo is ignored.
     */
    public static void reName(File file, String newName) {
        if (file != null && file.exists()) {
            try {
                file.renameTo(new File(newName));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void reNameNewDir() {
        try {
            // Moves a non-empty msgstore.db.crypt12 in the new media folder aside by appending "-"
            // and the current milliseconds.
            String path = getWutsNewDir() + "Databases/msgstore.db.crypt12";
            long size = getFileSize(new File(path));
            if (size > 0) {
                reName(new File(path), path + "-" + System.currentTimeMillis());
            }
        } catch (Exception e) {
            KLog.e("ContentValues", "reNameNewDir: " + e.getLocalizedMessage());
        }
    }

    /**
     * Creates missing ancestors first, from the top down, then this folder. The result reflects
     * only the last mkdir, so an existing folder gives false.
     */
    public static boolean makeDir(File localFile) {
        if (!localFile.getParentFile().exists()) {
            makeDir(localFile.getParentFile());
        }
        return localFile.mkdir();
    }

    /**
     * Appends regular files to the shared static list and returns that list, so repeated calls
     * without clearing it accumulate duplicates. Subdirectories with an empty listing are skipped.
     */
    public static List<File> getFilesAllFile(File file) {
        File[] fs = file.listFiles();
        for (File f : fs) {
            if (f.isFile()) {
                files.add(f);
            } else if (f.isDirectory() && f.list().length > 0) {
                getFilesAllFile(f);
            }
        }
        return files;
    }

    /**
     * Lists only the immediate children, both files and folders, as paths. A path with no listing
     * gives null, and an empty folder gives an empty list.
     */
    public static List<String> getFilesAllName(String path) {
        File file = new File(path);
        File[] fileList = file.listFiles();
        if (fileList == null) {
            Log.e("error", "空目录");
            return null;
        }
        List<String> s = new ArrayList<>();
        for (int i = 0; i < fileList.length; i++) {
            s.add(fileList[i].getPath());
        }
        return s;
    }

    /**
     * Clears the shared list before filling it, so only this folder's files are returned. A path
     * that is not a folder gives null. A folder with no files also gives null, because reading the
     * first entry throws and the exception is caught.
     */
    public static List<File> getAllDirectoryFiles(String path) {
        try {
            List<File> strings = null;
            File file = new File(path);
            if (file.isDirectory()) {
                if (!SaveUtils.isListEmpty(files)) {
                    files.clear();
                }
                KLog.e("getAllDirectoryFiles", "getAllDirectoryFiles: --" + path);
                strings = getFilesAllFile(file);
                KLog.e("getAllDirectoryFiles", "getAllDirectoryFiles: ----" + strings.get(0).getAbsolutePath());
            }
            SaveUtils.isListEmpty(strings);
            return strings;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Collects immediate children of the old folder, then of the new folder, whose names end in
     * db.crypt12, db.crypt14 or db.crypt15 and do not contain "increment". The list holds full
     * paths, and names found in both folders appear twice.
     */
    public static List<String> getAllDirectory(String localPath) {
        try {
            String wutsNewPath = getWutsNewDir() + localPath;
            String wutsOldPath = getWutsOldDir() + localPath;
            File wutsOldFile = new File(wutsOldPath);
            List<String> oldStorages = null;
            List<String> newStorages = null;
            List<String> endDir = new ArrayList<>();
            if (wutsOldFile.isDirectory()) {
                oldStorages = getFilesAllName(wutsOldPath);
                if (!SaveUtils.isListEmpty(oldStorages)) {
                    KLog.d("listFilesTest", "oldDirectory--getWutsRealFilePath: " + oldStorages.toString());
                }
            }
            File wutsNewFile = new File(wutsNewPath);
            if (wutsNewFile.isDirectory()) {
                newStorages = getFilesAllName(wutsNewPath);
                if (!SaveUtils.isListEmpty(newStorages)) {
                    KLog.e("listFilesTest", "newDirectory--getWutsRealFilePath: " + newStorages.toString());
                }
            }
            if (!SaveUtils.isListEmpty(oldStorages)) {
                for (String file : oldStorages) {
                    if ((file.endsWith("db.crypt12") || file.endsWith("db.crypt14") || file.endsWith("db.crypt15")) && !file.contains("increment")) {
                        endDir.add(file);
                    }
                }
            }
            if (!SaveUtils.isListEmpty(newStorages)) {
                for (String file : newStorages) {
                    if ((file.endsWith("db.crypt12") || file.endsWith("db.crypt14") || file.endsWith("db.crypt15")) && !file.contains("increment")) {
                        endDir.add(file);
                    }
                }
            }
            return endDir;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns "newest matching file,its directory" from whichever of the new and old
     * directories holds the more recent match, or "" if there is none.
     */
    public static String orderByDate(String localPath, String fileName1, String fileName2) {
        // localPath must end with a separator, because matched names are appended to wutsNewPath
        // and wutsOldPath directly. A name matches only if it contains both fileName1 and
        // fileName2.
        try {
            String wutsOldPath = getWutsOldDir() + localPath;
            String wutsNewPath = getWutsNewDir() + localPath;
            File wutsNewFile = new File(wutsNewPath);
            File wutsOldFile = new File(wutsOldPath);
            List<String> newStorages = new ArrayList<>();
            List<String> oldStorages = new ArrayList<>();
            if (wutsNewFile.exists() && wutsNewFile.isDirectory() && getFolderSize(wutsNewFile) > 0) {
                File[] fileList = wutsNewFile.listFiles();
                // Sorts in ascending order of modification time, so the last matching name in each
                // list is the newest.
                Arrays.sort(fileList, new Comparator<File>() {
                    @Override
                    public int compare(File file, File file1) {
                        long diff = NumberUtils.toLong(file.lastModified()) - NumberUtils.toLong(file1.lastModified());
                        if (diff > 0) {
                            return 1;
                        }
                        return diff == 0 ? 0 : -1;
                    }

                    @Override
                    public boolean equals(Object obj) {
                        return true;
                    }
                });
                for (File f : fileList) {
                    if (f.isFile() && f.getName().contains(fileName1) && f.getName().contains(fileName2)) {
                        newStorages.add(f.getName());
                    }
                }
            }
            if (wutsOldFile.exists() && wutsOldFile.isDirectory() && getFolderSize(wutsOldFile) > 0) {
                File[] oldFileList = wutsOldFile.listFiles();
                Arrays.sort(oldFileList, new Comparator<File>() {
                    @Override
                    public int compare(File file, File file1) {
                        long diff = NumberUtils.toLong(file.lastModified()) - NumberUtils.toLong(file1.lastModified());
                        if (diff > 0) {
                            return 1;
                        }
                        return diff == 0 ? 0 : -1;
                    }

                    @Override
                    public boolean equals(Object obj) {
                        return true;
                    }
                });
                for (File f2 : oldFileList) {
                    if (f2.isFile() && f2.getName().contains(fileName1) && f2.getName().contains(fileName2)) {
                        oldStorages.add(f2.getName());
                    }
                }
            }
            long timeNew = 0;
            File tempNewFile = null;
            if (!SaveUtils.isListEmpty(newStorages)) {
                tempNewFile = new File(wutsNewPath + newStorages.get(newStorages.size() - 1));
                if (tempNewFile.exists() && getFileSize(tempNewFile) > 0) {
                    timeNew = NumberUtils.toLong(tempNewFile.lastModified());
                }
            }
            long timeOld = 0;
            File tempOldFile = null;
            if (!SaveUtils.isListEmpty(oldStorages)) {
                tempOldFile = new File(wutsOldPath + oldStorages.get(oldStorages.size() - 1));
                if (tempOldFile.exists() && getFileSize(tempOldFile) > 0) {
                    timeOld = NumberUtils.toLong(tempOldFile.lastModified());
                }
            }
            // Ties go to the old folder. A list whose newest match is empty gives time 0, so for
            // example a non-empty old match beats an empty new one.
            if (timeNew > timeOld) {
                KLog.e("getWutsRealFilePath", "getWutsRealFilePath: wutsNewPath--" + wutsNewPath);
                if (tempNewFile != null && tempNewFile.exists()) {
                    return tempNewFile.getAbsolutePath() + "," + wutsNewPath;
                }
            } else {
                KLog.e("getWutsRealFilePath", "getWutsRealFilePath: wutsOldPath--" + wutsOldPath);
                if (tempOldFile != null && tempOldFile.exists()) {
                    return tempOldFile.getAbsolutePath() + "," + wutsOldPath;
                }
            }
            return "";
        } catch (Exception e) {
            KLog.e("orderByDate", "orderByDate: " + e.getLocalizedMessage());
            return "";
        }
    }

    /**
     * Moves files one by one into a freshly built destination tree. Emptied source folders are
     * left behind. An existing destination is cleared with deleteFileFolder first, and the
     * renameTo results are not checked, so it returns true unless something throws.
     */
    public static boolean renameFolder(File sourceFolder, File destFolder) {
        try {
            if (sourceFolder.isDirectory()) {
                if (destFolder.exists()) {
                    KLog.d("copyFolder", "copyFolder find new directory exists.");
                    deleteFileFolder(destFolder);
                }
                destFolder.mkdirs();
                String[] files = sourceFolder.list();
                if (files != null) {
                    for (String file : files) {
                        File sourceFile = new File(sourceFolder, file);
                        File destFile = new File(destFolder, file);
                        renameFolder(sourceFile, destFile);
                    }
                }
            } else if (sourceFolder.exists()) {
                sourceFolder.renameTo(destFolder);
            }
            return true;
        } catch (Exception e) {
            KLog.e("renameFolder" + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Under a root without the marker, this is the parent of getStorageDir. Under a root with the
     * marker, it is the same folder as getStorageDir.
     */
    public static String getAppHomeDir() {
        String stroagePath = rootPath + "/examplecorp";
        if (rootPath.contains(MobileTrans)) {
            stroagePath = rootPath + "/examplecorp/wutstoios";
        }
        File logDir = new File(stroagePath);
        if (!logDir.exists()) {
            makeDir(logDir);
        }
        return stroagePath;
    }

    /**
     * Returns a path with a trailing "/", so callers append names directly. The marker moves it
     * under the app folder of rootPath.
     */
    public static String getToAndAppHomeDir() {
        String stroagePath = rootPath + "/wutstoandroid/";
        if (rootPath.contains(MobileTrans)) {
            stroagePath = rootPath + "/examplecorp/wutstoandroid/";
        }
        File logDir = new File(stroagePath);
        if (!logDir.exists()) {
            makeDir(logDir);
        }
        return stroagePath;
    }

    /**
     * Adds the per-type run files folder: "_wb" for 1, "_gb" for 2, "_cloud" for 3, and plain
     * "runfiles/" otherwise.
     */
    public static String getToAndStorageRunFilesDir() {
        String stroagePath = getToAndAppHomeDir() + "runfiles/";
        if (SaveUtils.getTransType() == 1) {
            stroagePath = getToAndAppHomeDir() + "runfiles_wb/";
        } else if (SaveUtils.getTransType() == 2) {
            stroagePath = getToAndAppHomeDir() + "runfiles_gb/";
        } else if (SaveUtils.getTransType() == 3) {
            stroagePath = getToAndAppHomeDir() + "runfiles_cloud/";
        }
        File logDir = new File(stroagePath);
        if (!logDir.exists()) {
            makeDir(logDir);
        }
        return stroagePath;
    }

    public static String getToAndStorageDir() {
        String stroagePath = getToAndAppHomeDir() + "whutsapper/";
        File logDir = new File(stroagePath);
        if (!logDir.exists()) {
            makeDir(logDir);
        }
        return stroagePath;
    }

    public static String getToAndStorageLogDir() {
        String stroagePath = getStorageLogDir() + "/ToAndroidLog/";
        File logDir = new File(stroagePath);
        if (!logDir.exists()) {
            makeDir(logDir);
        }
        return stroagePath;
    }

    /**
     * Gives both timestamp groups the same new value, so the next database path calls all point
     * into one fresh folder.
     */
    public static void reCreateAllDbPath() {
        runtimeMillisMss = System.currentTimeMillis();
        runtimeMillisMsg = runtimeMillisMss;
    }

    /**
     * Moves only the msg group, which covers msgstore, ContactInfo and chatsettings, to a new
     * folder and returns the new msgstore path.
     */
    public static String reCreateMsgStoreDbPath() {
        runtimeMillisMsg = System.currentTimeMillis();
        return getMsgStoreDbPath();
    }

    public static String reCreateWssAppDbPath() {
        runtimeMillisMss = System.currentTimeMillis();
        return getWssAppDbPath();
    }

    /**
     * Masks the middle four digits of each 3+4+4 digit run, so "13812345678" becomes
     * "138****5678". Null gives an empty string.
     */
    public static String getPhone(String phoneNum) {
        if (phoneNum != null) {
            String maskedPhone = phoneNum.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
            return maskedPhone;
        }
        return "";
    }

    /**
     * Walks the storage roots in order and picks the first one that holds a msgstore.db.crypt12,
     * .crypt14 or .crypt15. Both the media layout and the root layout for the current trans type
     * are checked. With no match it falls back to the primary external storage, and either result
     * is cached.
     */
    public static File getSDCardDir() {
        if (TextUtils.isEmpty(sdcardPath)) {
            List<String> allPathList = getAllSdCardDirPath();
            Iterator<String> it = allPathList.iterator();
            String path = "";
            // Pick the first storage root that holds a message store backup.
            while (it.hasNext()) {
                String itemPath = it.next();
                String mediaDbDir = itemPath + "/Android/media/" + getTransAppPackageName() + "/" + getTransAppName() + "/Databases/";
                File storagePath = new File(mediaDbDir, "msgstore.db.crypt12");
                File storagePath2 = new File(mediaDbDir, "msgstore.db.crypt14");
                File storagePath3 = new File(mediaDbDir, "msgstore.db.crypt15");
                String noMediaDbDir = itemPath + "/" + getTransAppName() + "/Databases/";
                File storagePathNoMedia = new File(noMediaDbDir, "msgstore.db.crypt12");
                File storagePathNoMedia2 = new File(noMediaDbDir, "msgstore.db.crypt14");
                File storagePathNoMedia3 = new File(noMediaDbDir, "msgstore.db.crypt15");
                if (storagePath.exists() || storagePath2.exists() || storagePath3.exists() || storagePathNoMedia.exists() || storagePathNoMedia2.exists() || storagePathNoMedia3.exists()) {
                    path = itemPath;
                    break;
                }
            }
            if (TextUtils.isEmpty(path)) {
                sdcardPath = Environment.getExternalStorageDirectory().getPath();
            } else {
                sdcardPath = path;
            }
        }
        return new File(sdcardPath);
    }

    public static File getAutoFileDir(File rDir) {
        if (!rDir.exists()) {
            rDir.mkdirs();
        }
        return rDir;
    }

    /**
     * Checks the old layout first and then the new layout for msgstore.db.crypt15 under the
     * current trans type.
     */
    public static boolean hasCrypt15File(Context context) {
        String oldCryptPath = getWutsOldDir() + "Databases/msgstore.db.crypt15";
        File oldCryptFile = new File(oldCryptPath);
        if (oldCryptFile.exists()) {
            return true;
        }
        String newCryptPath = getWutsNewDir() + "Databases/msgstore.db.crypt15";
        File newCryptFile = new File(newCryptPath);
        return newCryptFile.exists();
    }

    /**
     * Normally returns only the primary external storage path. The reflective volume list is read
     * only when that call throws, and then each volume is kept only if it exists and reports a
     * nonzero block count times block size.
     */
    public static List<String> getAllSdCardDirPath() {
        List<String> pathList = new ArrayList<>();
        try {
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            if (externalStorageDirectory != null) {
                pathList.add(externalStorageDirectory.getAbsolutePath());
            }
        } catch (Exception e) {
            e.printStackTrace();
            StorageManager mStorageManager = (StorageManager) UIUtils.getContext().getSystemService("storage");
            try {
                Method getVolumePathsMethod = StorageManager.class.getDeclaredMethod("getVolumePaths", new Class[0]);
                getVolumePathsMethod.setAccessible(true);
                Object invoke = getVolumePathsMethod.invoke(mStorageManager, new Object[0]);
                if (invoke != null && (invoke instanceof String[])) {
                    String[] pathArray = (String[]) invoke;
                    for (String item : pathArray) {
                        if (!TextUtils.isEmpty(item)) {
                            File itemFile = new File(item);
                            if (itemFile.exists()) {
                                StatFs sf = new StatFs(item);
                                int blockCount = sf.getBlockCount();
                                int blockSize = sf.getBlockSize();
                                if (blockCount * blockSize != 0) {
                                    pathList.add(item);
                                }
                            }
                        }
                    }
                }
            } catch (Exception reflectError) {
                reflectError.printStackTrace();
            }
        }
        return pathList;
    }

    /**
     * Buckets use 1073741824 bytes per G, with upper bounds inclusive. For example, 3 GB-sized
     * values give "1G-5G" and exactly 1073741824 gives "0-1G". Zero, negative and anything above
     * 20G fall through to "other".
     */
    public static String fileLengthFormatInterval(long length) {
        String value;
        try {
            long size = NumberUtils.toLong(length);
            if (size <= 0 || size > 1073741824) {
                if (size > 1073741824 && size <= 5368709120L) {
                    value = "1G-5G";
                } else if (size > 5368709120L && size <= 10737418240L) {
                    value = "5G-10G";
                } else if (size > 10737418240L && size <= 16106127360L) {
                    value = "10G-15G";
                } else if (size > 16106127360L && size <= 21474836480L) {
                    value = "15G-20G";
                } else {
                    value = "other";
                }
            } else {
                value = "0-1G";
            }
            return value;
        } catch (FormatFlagsConversionMismatchException e) {
            Log.e("FileUtils", "fileLengthFormat error :" + e.getMessage());
            return "1GB";
        }
    }

    /**
     * The US symbols keep "." as the decimal mark. For example, 1536 gives "1.5 KB". Zero or
     * negative sizes fail the first test but pass the second, so they give "0 KB" or a negative KB
     * value.
     */
    public static String fileLengthFormat(long length) {
        String value;
        try {
            long size = NumberUtils.toLong(length);
            DecimalFormat decimalFormat = new DecimalFormat("#0.##", DecimalFormatSymbols.getInstance(Locale.US));
            if (size > 0 && size < 1024) {
                value = decimalFormat.format(size) + " Byte";
            } else if (size < 1048576) {
                value = decimalFormat.format(size / 1024.0f) + " KB";
            } else if (size < 1073741824) {
                value = decimalFormat.format(size / 1048576.0f) + " MB";
            } else {
                value = decimalFormat.format(size / 1.07374182E9f) + " GB";
            }
            return value;
        } catch (FormatFlagsConversionMismatchException e) {
            Log.e("FileUtils", "fileLengthFormat error :" + e.getMessage());
            return "1GB";
        }
    }

    public static List<String> getExternalPath(Context context) {
        List<String> storagePath = new ArrayList<>();
        // Passes "mounted" as the type, so each entry is a "mounted" subfolder of the app files
        // folder on each storage volume.
        File[] dirs = context.getExternalFilesDirs("mounted");
        for (int i = 0; i < dirs.length; i++) {
            storagePath.add(dirs[i].getAbsolutePath());
        }
        return storagePath;
    }

    public static Bitmap getBitmapByFile(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The first decode reads only the image bounds. inSampleSize is then set to the truncated
        // ratio between the source width and the requested width. For example, a 4000-wide source
        // at width 1000 gives 4.
        BitmapFactory.decodeFile(path, options);
        int outWidth = options.outWidth;
        float scale;
        if (outWidth > width) {
            scale = outWidth * 1.0f / (width * 1.0f);
        } else {
            scale = width * 1.0f / (outWidth * 1.0f);
        }
        options.inSampleSize = (int) scale;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inJustDecodeBounds = false;
        Bitmap source = BitmapFactory.decodeFile(path, options);
        float srcWidth = source.getWidth();
        float srcHeight = source.getHeight();
        float targetWidth = width;
        // The target height keeps the source aspect ratio at the given width, capped at height.
        // When the cap applies, the width is recomputed to keep the ratio. For example, a 4000x1000
        // source at width 1000 gives a target height of 250.
        float targetHeight = targetWidth / srcWidth * srcHeight;
        float maxHeight = height;
        // With a height cap of 200 instead, the 4000x1000 example gives a target height of 250,
        // which is capped to 200 and gives a width of 800.
        if (targetHeight > maxHeight) {
            targetWidth = maxHeight / srcHeight * srcWidth;
            targetHeight = maxHeight;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(targetWidth / srcWidth, targetHeight / srcHeight);
        Bitmap result = Bitmap.createBitmap(source, 0, 0, (int) srcWidth, (int) srcHeight, matrix, true);
        // The decoded source is recycled once the scaled copy exists, so only the returned bitmap
        // stays usable.
        source.recycle();
        return result;
    }

    public static File getCacheDir(Context context) {
        File cacheDir = null;
        try {
            // Prefers the external cache while external storage is mounted and falls back to the
            // internal cache when that is null. The result can still be null if an exception
            // occurs first.
            if (hasExternalStorage()) {
                cacheDir = context.getExternalCacheDir();
            } else {
                cacheDir = context.getCacheDir();
            }
            if (cacheDir == null) {
                cacheDir = context.getCacheDir();
            }
            if (cacheDir != null && !cacheDir.exists()) {
                cacheDir.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cacheDir;
    }

    public static boolean hasExternalStorage() {
        return Environment.getExternalStorageState().equals("mounted");
    }

    /**
     * Replaces any existing file with data and returns the same path.
     */
    public static String saveByteToFile(String targetFile, Context context, byte[] data) throws Exception {
        File f = new File(targetFile);
        if (f.exists()) {
            KLog.d("saveByteToFile", "saveByteToFile find new file exists.path=" + targetFile);
            f.delete();
        }
        f.createNewFile();
        FileOutputStream fos = new FileOutputStream(targetFile);
        fos.write(data);
        return targetFile;
    }

    /**
     * Same as saveByteToFile, but the text is written as UTF-8 bytes.
     */
    public static String saveStringToFile(String targetFile, String data) throws Exception {
        File f = new File(targetFile);
        if (f.exists()) {
            KLog.d("saveByteToFile", "saveByteToFile find new file exists.path=" + targetFile);
            f.delete();
        }
        f.createNewFile();
        FileOutputStream fos = new FileOutputStream(targetFile);
        fos.write(data.getBytes(StandardCharsets.UTF_8));
        return targetFile;
    }

    @NonNull
    public static File renameAndGet(@NonNull File source, @NonNull String targetName) {
        // The target sits in the source's folder, and an existing target is deleted first. It
        // returns the target on success and the unchanged source on failure.
        File target = new File(source.getParent(), targetName);
        if (target.exists()) {
            target.delete();
        }
        boolean isSuccess = source.renameTo(target);
        KLog.d("FileOpt", "renameAndGet: " + source.getPath() + " rename to " + target.getPath() + " result is " + isSuccess);
        return isSuccess ? target : source;
    }

    public static String getTransAppName() {
        int transType = SaveUtils.getTransType();
        return getTransAppName(transType);
    }

    public static String getTransAppName(int transType) {
        // Maps trans type 3 to cloudFile, types 1 and 2 to their own fixed names, and any other
        // value to the default name.
        return transType == 3 ? cloudFile : transType == 1 ? "WhatsApp Business" : transType == 2 ? "GBWhatsApp" : "WhatsApp";
    }

    public static String getStatusesAppName(int transType) {
        // Same mapping as getTransAppName, except that type 3 gives cloudPackage instead of
        // cloudFile.
        return transType == 2 ? "GBWhatsApp" : transType == 3 ? cloudPackage : transType == 1 ? "WhatsApp Business" : "WhatsApp";
    }

    public static String getTransAppPackageName() {
        int transType = SaveUtils.getTransType();
        return getTransAppPackageName(transType);
    }

    public static String getTransAppPackageName(int transType) {
        // Maps trans type 3 to cloudPackage, types 1 and 2 to their own package names, and any
        // other value to the default package.
        return transType == 3 ? cloudPackage : transType == 1 ? "com.whatsapp.w4b" : transType == 2 ? "com.gbwhatsapp" : "com.whatsapp";
    }

    public static String getStatusesAppPackageName(int transType) {
        // Gives the same result as getTransAppPackageName for every type; only the order of the
        // checks differs.
        return transType == 2 ? "com.gbwhatsapp" : transType == 3 ? cloudPackage : transType == 1 ? "com.whatsapp.w4b" : "com.whatsapp";
    }

    @NonNull
    public static String getCloudCryptSourceDir() {
        return getSDCardDir().getPath() + "/Android/media/" + cloudPackage + "/" + cloudFile + "/";
    }

    public static String getWutsNewDir() {
        int transType = SaveUtils.getTransType();
        return getWutsNewDir(transType);
    }

    public static String getWutsOldDir() {
        int transType = SaveUtils.getTransType();
        return getWutsOldDir(transType);
    }

    /**
     * Builds the media layout "<storage>/Android/media/<package>/<app>/" for each type, with a
     * trailing "/". Type 3 uses getCloudCryptSourceDir.
     */
    public static String getWutsNewDir(int transType) {
        return transType == 3 ? getCloudCryptSourceDir() : transType == 1 ? getSDCardDir().getPath() + "/Android/media/com.whatsapp.w4b/WhatsApp Business/" : transType == 2 ? getSDCardDir().getPath() + "/Android/media/com.gbwhatsapp/GBWhatsApp/" : getSDCardDir().getPath() + "/Android/media/com.whatsapp/WhatsApp/";
    }

    public static String getWutsOldDir(int transType) {
        // Builds the old layout, with the app folder placed directly under the storage root picked
        // by getSDCardDir, ending in "/".
        return transType == 3 ? getSDCardDir().getPath() + "/" + cloudFile + "/" : transType == 1 ? getSDCardDir().getPath() + "/WhatsApp Business/" : transType == 2 ? getSDCardDir().getPath() + "/GBWhatsApp/" : getSDCardDir().getPath() + "/WhatsApp/";
    }

    public static String getWutsAppRootPath(String path) {
        // Plain concatenation, so path must begin with whatever separator the root path lacks.
        return SaveUtils.getWutsFileRootPath() + path;
    }
}
