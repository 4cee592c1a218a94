/*
 * Walks a document tree from a tree URI and collects every non-directory document as a bean
 * holding a built path string and its document URI. The path starts at targetPath and gains one
 * display name per level. run first scans with DocumentsContract child-document queries. Only when
 * that scan yields no entries does it fall back to walking CryptDocFile.listFiles. Both walks
 * recurse into directories, add to the same list, and return early, leaving a partial list, when
 * the shared ConstantStatus interruption flag is set. Exceptions inside either walk are logged
 * rather than rethrown, and the callback then receives the searched URI's string and the list.
 */
package mt.cydalin.baselibrary.utils;

import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import docfile.CryptDocFile;

import java.util.ArrayList;
import java.util.List;

import mt.cydalin.baselibrary.config.ConstantStatus;
import mt.cydalin.baselibrary.utils.klog.KLog;

public class FileSearchFromWARunnable implements Runnable {


    private final List<DocumentFileHelper.DocumentFileBean> dataList;
    private final Uri searchUri;
    private final String targetPath;
    private FileSearchInWhatsAppCallBack fileSearchCallBack;


    public FileSearchFromWARunnable(Uri searchUri, String targetPath, FileSearchInWhatsAppCallBack fileSearchCallBack) {
        dataList = new ArrayList<>();
        this.searchUri = searchUri;
        this.targetPath = targetPath;
        this.fileSearchCallBack = fileSearchCallBack;
    }


    /**
     * 扫描文件夹下所有文件
     *
     * @param documentFile
     * @param path
     * @param list
     */
    private void readPath(Uri documentFile, String path, List<DocumentFileHelper.DocumentFileBean> list) {
        // The interruption flag is checked before each costly step and on every cursor row, so a
        // cancelled scan stops quickly.
        if (ConstantStatus.INSTANCE.getThreadTaskNeedInterrupted()) {
            return;
        }
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(documentFile, DocumentsContract
                .getDocumentId(documentFile));
        Cursor cursor = null;
        try {
            if (ConstantStatus.INSTANCE.getThreadTaskNeedInterrupted()) {
                return;
            }
            cursor = UIUtils.getContext().getContentResolver().query(
                    childrenUri,
                    new String[]{
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE},
                    null, null, null);
            if (ConstantStatus.INSTANCE.getThreadTaskNeedInterrupted()) {
                return;
            }
            if (cursor != null) {
                // A zero index means "not looked up yet", and each column is resolved once from
                // the cursor. The document ID is first in the projection, so its real index is 0
                // and its lookup repeats on every row with the same result.
                int COLUMN_DOCUMENT_ID = 0;
                int COLUMN_DISPLAY_NAME = 0;
                int COLUMN_MIME_TYPE = 0;
                while (cursor.moveToNext()) {
                    if (ConstantStatus.INSTANCE.getThreadTaskNeedInterrupted()) {
                        return;
                    }
                    if (COLUMN_DISPLAY_NAME == 0) {
                        COLUMN_DISPLAY_NAME = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                    }
                    final String displayName = cursor.getString(COLUMN_DISPLAY_NAME);//名字
                    if (COLUMN_MIME_TYPE == 0) {
                        COLUMN_MIME_TYPE = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_MIME_TYPE);
                    }
                    final String mimeType = cursor.getString(COLUMN_MIME_TYPE);//类型
                    if (displayName != null) {
                        // Hidden entries are skipped before their URI is built.
                        if (displayName.startsWith(".")) {//".nomedia"文件 faker files
                            continue;
                        }
                        if (COLUMN_DOCUMENT_ID == 0) {
                            COLUMN_DOCUMENT_ID = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
                        }
                        final String docId = cursor.getString(COLUMN_DOCUMENT_ID);
                        final Uri fileUri = DocumentsContract.buildDocumentUriUsingTree(documentFile, docId);
                        String newPath;
                        // Joins without doubling the separator: "/root/" + "a" and "/root" + "a"
                        // both give "/root/a".
                        if (path.endsWith("/")) {
                            newPath = path + displayName;
                        } else {
                            newPath = path + "/" + displayName;
                        }
                        if (mimeType.equals(DocumentsContract.Document.MIME_TYPE_DIR)) {
                            // Recursion uses the child's document URI and shares the list, so
                            // nested files end up in one flat list.
                            readPath(fileUri, newPath, list);
                        } else {
                            list.add(new DocumentFileHelper.DocumentFileBean(newPath, fileUri));
                        }
                    }
                }
            } else {
                KLog.d("cursor == null");
            }
        } catch (Exception e) {
            KLog.e("findBackupCryptFile", "search crypt file error:" + e.getMessage());
        } finally {
            // The cursor is closed here on every exit, including the early returns on
            // interruption.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Called with a URI and a null file at the root, and with a null URI and a resolved file when
     * recursing. Unlike readPath, it does not skip names starting with "." and checks the
     * interruption flag only once per directory.
     */
    private void readPathByChildList(Uri documentUri, CryptDocFile documentFile, String path, List<DocumentFileHelper.DocumentFileBean> list) {
        try {
            if (ConstantStatus.INSTANCE.getThreadTaskNeedInterrupted()) {
                return;
            }
            if (documentFile == null)
                documentFile = CryptDocFile.fromTreeUri(UIUtils.getContext(), documentUri);
            if (ConstantStatus.INSTANCE.getThreadTaskNeedInterrupted()) {
                return;
            }
            if (documentFile != null) {
                CryptDocFile[] files = documentFile.listFiles();
                if (files != null && files.length > 0) {
                    for (CryptDocFile file : files) {
                        String newPath;
                        if (path.endsWith("/")) {
                            newPath = path + file.getName();
                        } else {
                            newPath = path + "/" + file.getName();
                        }
                        if (file.isDirectory()) {
                            // Recursion passes the child file directly, so no URI needs to be
                            // resolved again.
                            readPathByChildList(null, file, newPath, list);
                        } else {
                            list.add(new DocumentFileHelper.DocumentFileBean(newPath, file.getUri()));
                        }
                    }
                } else {
                    // An empty or unreadable directory is only logged and adds nothing.
                    KLog.d("documentFile child list == null");
                }

            }
        } catch (Exception e) {
            KLog.e("findBackupCryptFile", "search crypt file error:" + e.getMessage());
        }
    }

    @Override
    public void run() {
        KLog.d(Thread.currentThread().getName(), "search path:" + searchUri + "  targetPath-->  " + targetPath);
        readPath(searchUri, targetPath, dataList);
        // The fallback runs only when the query scan found nothing, whether because the tree was
        // empty, the query failed or the scan was interrupted.
        if (dataList.size() == 0) {
            KLog.d(Thread.currentThread().getName(), targetPath + " size=0,use child list to search");
            readPathByChildList(searchUri, null, targetPath, dataList);
        }
        KLog.d(Thread.currentThread().getName(), targetPath + "  finish！count:" + dataList.size());
        fileSearchCallBack.onSearchFinish(searchUri.toString(), dataList);
        // Clearing the callback releases it after its single call.
        fileSearchCallBack = null;
    }

}
