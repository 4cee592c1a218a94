/*
 * Counts the direct children of a document-tree Uri on a worker thread. run calls readPathFile,
 * which resolves the document id, queries the children through the content resolver, stores the
 * row count in dataCount and reports it with the target path to loopCallback. run then passes
 * dataList to fileSearchCallBack and drops both callbacks. The shared ConstantStatus interrupt
 * flag can stop the count before or after the query, and then no count is reported. readPathDir
 * instead builds child document beans from a local directory listing.
 */
package mt.cydalin.baselibrary.utils;

import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mt.cydalin.baselibrary.config.ConstantStatus;
import mt.cydalin.baselibrary.utils.klog.KLog;

/**
 * counts the files under a document tree uri
 */
public class FileSearchCountFromWARunnable implements Runnable {

    /**
     * Receives the child count together with targetPath; may be null, and is cleared at the end of
     * run.
     */
    private WAFileSearchListener loopCallback;

    /**
     * Called by run without a null check, so it must be set when run starts; cleared afterwards.
     */
    private FileSearchInWhatsAppCallBack fileSearchCallBack;

    private Uri searchUri;

    /**
     * Handed to onSearchFinish; readPathFile does not add to it.
     */
    private List<DocumentFileHelper.DocumentFileBean> dataList = new ArrayList<>();

    private List<DocumentFileHelper.DocumentFileBean> dataDirList = new ArrayList<>();

    private String targetPath;

    /**
     * Row count of the last query; stays 0 when the cursor is null, the query throws or the
     * interrupt flag stops the search.
     */
    private int dataCount = 0;

    public FileSearchCountFromWARunnable(WAFileSearchListener loopCallback, Uri searchUri, String targetPath,
                                         FileSearchInWhatsAppCallBack fileSearchCallBack) {
        this.searchUri = searchUri;
        this.targetPath = targetPath;
        this.fileSearchCallBack = fileSearchCallBack;
        this.loopCallback = loopCallback;
    }

    /**
     * search backup path  folder
     */
    private void readPathDir(Uri treeUri, String targetPath, List<DocumentFileHelper.DocumentFileBean> list) {
        // Adds a bean for each entry of the local directory targetPath whose name has no '.',
        // treating those as folders. The child Uri appends %2F, the encoded '/', and the name to
        // the tree Uri string: for targetPath /x and entry Media the bean gets /x/Media and a Uri
        // ending in %2FMedia. A null listing adds nothing.
        File file1 = new File(targetPath);

        String[] temp = file1.list();
        if (temp != null) {
            for (String item : temp) {
                String path;
                // Avoids a doubled separator when targetPath already ends with one.
                if (targetPath.endsWith(File.separator)) {
                    path = targetPath + item;
                } else {
                    path = targetPath + File.separator + item;
                }
                if (!item.contains(".")) {
                    list.add(new DocumentFileHelper.DocumentFileBean(path, Uri.parse(treeUri.toString() + "%2F" + item)));
                }
            }
            KLog.d("================= file1.list() = " + temp.length);
        } else {
            KLog.d("=================  file1.list() = 0");
        }
    }

    /**
     * search backup path root file
     */
    private void readPathFile(Uri treeUri, String targetPath, List<DocumentFileHelper.DocumentFileBean> list) {
        // The flag is checked before the Uri is built, before the query and after it, so a flag
        // set at any of those points leaves dataCount at 0 and skips the callback.
        if (ConstantStatus.INSTANCE.getThreadTaskNeedInterrupted()) {
            return;
        }
        // A document Uri carries its own document id, while a bare tree Uri only has the tree's
        // root id, so the id source is chosen before the children Uri is built.
        Uri projectUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri,
                DocumentsContract.isDocumentUri(UIUtils.getContext(), treeUri)
                        ? DocumentsContract.getDocumentId(treeUri)
                        : DocumentsContract.getTreeDocumentId(treeUri));
        Cursor cursor = null;
        try {
            if (ConstantStatus.INSTANCE.getThreadTaskNeedInterrupted()) {
                return;
            }
            // Only document_id is projected because just the row count is used.
            cursor = UIUtils.getContext().getContentResolver().query(projectUri,
                    new String[]{"document_id"},
                    null,
                    null, null);

            if (ConstantStatus.INSTANCE.getThreadTaskNeedInterrupted()) {
                return;
            }
            if (cursor != null) {
                dataCount = cursor.getCount();
                if (loopCallback != null) {
                    loopCallback.findFile(targetPath, dataCount);
                }
            } else {
                KLog.d("cursor == null");
            }
        } catch (Exception ex) {
            // Query errors are logged and swallowed; the finally block still closes the cursor.
            KLog.e("findBackupCryptFile", "search crypt file error:" + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * search file
     */
    @Override
    public void run() {
        KLog.v(Thread.currentThread().getName(), "search path:" + searchUri + "  targetPath-->  " + targetPath);
        // The count reaches callers only through loopCallback; onSearchFinish gets the Uri string
        // and dataList.
        readPathFile(searchUri, targetPath, dataList);
        fileSearchCallBack.onSearchFinish(searchUri.toString(), dataList);
        KLog.d(Thread.currentThread().getName(), "search path:" + searchUri + "   finish！data count:" + dataCount);
        // Both callbacks are released once the results are reported.
        loopCallback = null;
        fileSearchCallBack = null;
    }
}
