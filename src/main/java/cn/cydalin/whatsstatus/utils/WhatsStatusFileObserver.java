/*
 * Watches one directory and hands each file that is created in it or moved into it to a callback,
 * skipping .nomedia and files that look missing. Watching begins only after FileObserver's
 * startWatching is called. Android delivers events on FileObserver's own background thread, so the
 * callback runs there and not on the UI thread.
 */
package cn.cydalin.whatsstatus.utils;

import android.os.FileObserver;
import android.text.TextUtils;

import java.io.File;

import mt.cydalin.baselibrary.utils.FileUtils;
import mt.cydalin.baselibrary.utils.klog.KLog;

public class WhatsStatusFileObserver extends FileObserver {
    private static final String TAG = "WhatsStatusFileObserver";
    private final OnFileCreateCallBack mCallBack;
    private String mRootPath;

    public WhatsStatusFileObserver(String path, OnFileCreateCallBack callBack) {
        super(path);
        mRootPath = path;
        mCallBack = callBack;
    }

    @Override
    public void onEvent(int event, String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // The event path is only the name relative to the watched folder, so mRootPath must end
        // with a separator; e.g. "/s/" + "a.jpg" gives "/s/a.jpg".
        String target = mRootPath + path;
        KLog.v(TAG, "onEvent=" + event + " " + target);
        File file = new File(target);
        switch (event) {
            // a new file appeared in the watched folder
            case FileObserver.CREATE:
            case FileObserver.MOVED_TO:
                if (path.equals(".nomedia")) {
                    // .nomedia file was created, ignore
                    return;
                }
                // A file is dropped only when it is absent and has no positive size; otherwise the
                // callback gets the full path and the bare file name.
                if (!file.exists() && FileUtils.getFileSize(file) <= 0) {
                    KLog.d("file had some thing wrong,path:" + target);
                } else {
                    if (null != mCallBack) {
                        mCallBack.onFileCreate(target, path);
                    }
                }
                break;
        }
    }

    public interface OnFileCreateCallBack {
        void onFileCreate(String path, String fileName);
    }
}
