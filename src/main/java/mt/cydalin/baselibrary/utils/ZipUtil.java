/*
 * Zips a local folder tree and unpacks archives either into a local folder or into a DocumentFile
 * tree. The two DocumentFile unpackers read entries in stream order and keep a map from entry
 * paths to the directories created so far, so a file goes into the directory made for an earlier
 * directory entry, or into the root when none matches. upZipFile unpacks to the file system,
 * passing each entry's path through getRealFileName for re-decoded names and through
 * ensureInsideDir, which rejects paths outside the target. zip recurses over folders and does the
 * work for ZipFolder; getMimeType picks the type of each created document.
 */
package mt.cydalin.baselibrary.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    /**
     * 解压文件到指定目录
     * @param inputStream
     * @param context
     * @throws Exception
     */
    public static void UnZipFolder(InputStream inputStream,DocumentFile rootDir, Context context) throws Exception {
        // Directories are keyed by their path without the trailing slash, the same form keyPath
        // takes for a file inside them, so a file finds its folder only when the folder entry came
        // first.
        ZipInputStream zipIn = new ZipInputStream(inputStream);
        Map<String, DocumentFile> maps = new HashMap<>();
        maps.put("root", rootDir);
        ZipEntry zipEntry = null;
        while ((zipEntry = zipIn.getNextEntry()) != null) {
            String name = zipEntry.getName();
            // A name without '/' gives an empty keyPath. For "Media/a/b.jpg", keyPath is "Media/a" and
            // the file name is "b.jpg".
            String keyPath = name.substring(0, Math.max(0, name.lastIndexOf("/")));
            DocumentFile rootDf = maps.get(keyPath);
            if(zipEntry.isDirectory()){
                // For "Media/a/", tep is "Media/a", the new folder is "a", its parent is looked up
                // under "Media" (rootDir when missing) and the result is stored under "Media/a".
                String tep = name.substring(0, name.length() - 1);
                String fileName = tep.substring(tep.lastIndexOf("/") + 1);
                DocumentFile parentDf = maps.get(tep.substring(0, Math.max(0, tep.lastIndexOf("/"))));
                maps.put(keyPath, (parentDf == null ? rootDir : parentDf).createDirectory(fileName));
            }else {
                // A file whose folder was not created earlier goes directly into rootDir.
                if (rootDf == null){
                    rootDf = maps.get("root");
                }
                String fileName = name.substring(name.lastIndexOf("/") + 1);
                DocumentFile file = rootDf.createFile(getMimeType(zipEntry.getName()), fileName);
                Log.i("tag",file.getUri().toString());
                OutputStream outputStream = context.getContentResolver().openOutputStream(file.getUri());
                try {
                    int len = 0;
                    byte[] buf=new byte[2048];
                    // read on a ZipInputStream returns -1 at the end of the current entry, so this
                    // loop copies exactly one entry's data.
                    while ((len = zipIn.read(buf)) != -1) {
                        outputStream.write(buf, 0, len);
                        outputStream.flush();
                    }
                } finally {
                    outputStream.close();
                }
            }
        }
        zipIn.close();
    }

    /**
     * Writes inputFolder into zipFile with entry names starting at the folder's own name; all
     * exceptions are printed and not passed on, so the caller gets no failure signal.
     */
    public static void ZipFolder(File inputFolder, File zipFile) {
        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
            try {
                zip(out, inputFolder.getName(), inputFolder);
                // finish completes the archive, and the finally block closes the stream even when
                // zip throws.
                out.finish();
            } finally {
                out.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Keeps application/octet-stream for a null path or when setDataSource throws; if the
     * retriever reports no mime type, the null from extractMetadata is what is returned.
     */
    static String getMimeType(String fileUrl) {
        String type = "application/octet-stream";
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (fileUrl != null) {
                retriever.setDataSource(fileUrl);
                type = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            }
        } catch (Exception e) {
            // unreadable source: keep the default type
        } finally {
            try {
                // release runs in finally so the retriever is freed on every path; errors it
                // throws are ignored.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return type;
    }

    /**
     * 给定根目录，返回一个相对路径所对应的实际文件名.
     *
     * @param baseDir     指定根目录
     * @param absFileName 相对路径名，来自于ZipEntry中的name
     * @return java.io.File 实际的文件
     */
    public static File getRealFileName(String baseDir, String absFileName) {
        // Each segment is turned back into bytes as ISO-8859-1 and reread as GB2312. A name with
        // no '/' yields a direct child of baseDir.
        String[] dirs = absFileName.split("/");
        File ret = new File(baseDir);
        String substr;
        // For baseDir /x and "a/b/c.txt", /x/a/b is created and /x/a/b/c.txt is returned; a name
        // made only of '/' splits into no segments and baseDir itself is returned.
        if (dirs.length > 0) {
            for (int i = 0; i < dirs.length - 1; i++) {
                substr = dirs[i];
                try {
                    substr = new String(substr.getBytes("8859_1"), "GB2312");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                ret = new File(ret, substr);

            }
            // Parent directories are created here as a side effect, before any caller checks the
            // returned path.
            if (!ret.exists())
                ret.mkdirs();
            substr = dirs[dirs.length - 1];
            try {
                substr = new String(substr.getBytes("8859_1"), "GB2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            ret = new File(ret, substr);
            return ret;
        } else {
            return ret;
        }
    }

    /**
     * 解压文件到指定目录
     * @param inputStream
     * @param context
     * @throws Exception
     */
    public static void unZipFolder(InputStream inputStream,DocumentFile rootDir, Context context) throws Exception {
        ZipInputStream zipIn = new ZipInputStream(inputStream);
        Map<String, DocumentFile> maps = new HashMap<>();
        maps.put("root", rootDir);
        ZipEntry zipEntry = null;
        while ((zipEntry = zipIn.getNextEntry()) != null) {
            String name = zipEntry.getName();
            String dirName;
            String keyPath;
            // Directories are stored under their full entry name, trailing slash included, and
            // found through the parent prefix up to and including the last '/'. For
            // "Media/a/b.jpg", tep is "Media/a/b.jp" and keyPath "Media/a/", which matches the
            // folder stored from entry "Media/a/".
            String tep = name.substring(0, name.length() - 1);
            // When tep is exactly "Media", keyPath is the whole entry name, so for "Media/" the
            // lookup misses and the folder is created under rootDir.
            if(tep.equals("Media")){
                dirName = tep.replace("/", "");
                keyPath = name;
            }else {
                // With no '/' in tep, keyPath is empty and dirName is the whole of tep.
                keyPath = tep.substring(0,tep.lastIndexOf("/") + 1);
                dirName = tep.substring(tep.lastIndexOf("/") + 1);
            }

            DocumentFile rootDf = maps.get(keyPath);
            if(zipEntry.isDirectory()){
                // With no stored parent, the directory is created directly under rootDir.
                maps.put(name, rootDf == null ?  rootDir.createDirectory(dirName) : rootDf.createDirectory(dirName));
            }else {
                // Files whose directory entry has not been seen go under rootDir.
                rootDf = maps.get(keyPath);
                if (rootDf == null) {
                    rootDf = rootDir;
                }
                // file entries have no trailing slash, so take the full last segment
                String fileName = name.substring(name.lastIndexOf("/") + 1);
                // Unlike UnZipFolder, the mime type here is looked up from the bare file name.
                DocumentFile file = rootDf.createFile(getMimeType(fileName), fileName);
                OutputStream outputStream = context.getContentResolver().openOutputStream(file.getUri());
                try {
                    int len = 0;
                    byte[] buf=new byte[2048];
                    while ((len = zipIn.read(buf)) != -1) {
                        outputStream.write(buf, 0, len);
                        outputStream.flush();
                    }
                } finally {
                    outputStream.close();
                }
            }
        }
        zipIn.close();
    }

    public static void upZipFile(File zipFile, String folderPath) throws IOException{
        ZipFile zf=new ZipFile(zipFile);
        try {
            Enumeration<?> entries=zf.entries();
            ZipEntry entry=null;
            byte[] buf=new byte[1024];
            while(entries.hasMoreElements()){
                entry=(ZipEntry) entries.nextElement();
                if(entry.isDirectory()){
                    // folderPath is joined to directory names by plain concatenation, so it needs
                    // a trailing separator: with /x and entry a/ the path becomes /xa/, which
                    // ensureInsideDir rejects with an IOException.
                    String names = folderPath+entry.getName();
                    File f=new File(names);
                    ensureInsideDir(folderPath, f);
                    // mkdir makes only the last level; if the parent does not exist, nothing is
                    // created.
                    f.mkdir();
                    continue;
                }
                // The raw entry path is checked before getRealFileName creates any directories,
                // and the re-decoded path is checked again because the GB2312 reread can change
                // the segments.
                ensureInsideDir(folderPath, new File(folderPath, entry.getName()));
                File outFile = getRealFileName(folderPath,entry.getName());
                ensureInsideDir(folderPath, outFile);
                OutputStream os = new BufferedOutputStream(new FileOutputStream(outFile));
                try {
                    InputStream is = new BufferedInputStream(zf.getInputStream(entry));
                    try {
                        int readLen =0;
                        while((readLen= is.read(buf, 0, 1024))!=-1){
                            os.write(buf, 0, readLen);
                        }
                    } finally {
                        is.close();
                    }
                } finally {
                    os.close();
                }
            }
        } finally {
            // The ZipFile is closed on every path, including when a check throws.
            zf.close();
        }
    }

    /**
     * Compares canonical paths, so '..' segments are resolved first: with base /data/out, entry
     * ../x resolves to /data/x and is rejected. The prefix ending in a separator keeps a sibling
     * such as /data/out2 from matching, and the base itself is accepted.
     */
    private static void ensureInsideDir(String baseDir, File file) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!path.equals(base) && !path.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target dir: " + file.getPath());
        }
    }

    /**
     * A file becomes one entry named path; a folder becomes an entry with a trailing separator and
     * each child is added under it, so folder docs holding a.txt yields docs/ and docs/a.txt.
     * putNextEntry closes the previous entry, so no closeEntry call is needed.
     */
    public static void zip(ZipOutputStream out, String path, File file) throws IOException {
        if (!file.isDirectory()) {
            out.putNextEntry(new ZipEntry(path));
            FileInputStream fis = new FileInputStream(file);
            try {
                byte[] bytes = new byte[1024];
                int len;
                while ((len = fis.read(bytes)) != -1) {
                    out.write(bytes, 0, len);
                }
                out.flush();
            } finally {
                fis.close();
            }
        } else {
            File[] files = file.listFiles();
            String filePath = path + File.separator;
            out.putNextEntry(new ZipEntry(filePath));
            for (File f : files) {
                zip(out, filePath + f.getName(), f);
            }

        }
    }


}
