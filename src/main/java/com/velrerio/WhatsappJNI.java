/*
 * Loads three native libraries when the class is first initialized and declares the native methods
 * they implement. Loading tries System.loadLibrary first, then ReLinker, then System.loadLibrary
 * again, and it logs rather than throws when every attempt fails.
 */
package com.velrerio;

import com.getkeepsafe.relinker.MissingLibraryException;

import com.getkeepsafe.relinker.ReLinker;

import mt.cydalin.baselibrary.utils.UIUtils;
import mt.cydalin.baselibrary.utils.klog.KLog;

public class WhatsappJNI {

    static {
        // The three libraries load in this order; if a later one fails, the earlier ones stay
        // loaded and the whole set is retried below.
        try {
            System.loadLibrary("waAnd2Ios");
            System.loadLibrary("waIos2And");
            System.loadLibrary("WhatsappAddedtypelib");
        } catch (UnsatisfiedLinkError e) {
            try {
                    // ReLinker needs a Context, taken here from UIUtils.getContext(), so that
                    // context must be available when this class is first touched.
                    ReLinker.loadLibrary(UIUtils.getContext(), "waAnd2Ios");
                    ReLinker.loadLibrary(UIUtils.getContext(), "waIos2And");
                    ReLinker.loadLibrary(UIUtils.getContext(), "WhatsappAddedtypelib");
                } catch (UnsatisfiedLinkError e1) {
                    // Load failures are only logged, so class initialization still succeeds;
                    // calling a native method whose library never loaded then throws
                    // UnsatisfiedLinkError.
                    KLog.e("osLoader", "waIos2And load fail," + e1.getMessage());
                } catch (MissingLibraryException e1) {
                    try {
                        System.loadLibrary("waAnd2Ios");
                        System.loadLibrary("waIos2And");
                        System.loadLibrary("WhatsappAddedtypelib");
                    } catch (UnsatisfiedLinkError e2) {
                        KLog.e("osLoader", "waIos2And load fail," + e2.getMessage());
                    }
                }
        } catch (MissingLibraryException e) {
            try {
                System.loadLibrary("waAnd2Ios");
                System.loadLibrary("waIos2And");
                System.loadLibrary("WhatsappAddedtypelib");
            } catch (UnsatisfiedLinkError e1) {
                KLog.e("osLoader", "waIos2And load fail," + e1.getMessage());
            }
        }
    }


    /**
     * Each native method is resolved by this class's name, the method's name and its signature, so
     * renaming, retyping or moving any of them breaks the link.
     */
    public native String A2IConvertLablesKeepTarget(String srcPath, String dstPath, String tempPath, String targetPath);

    public native String dbAnd2Iosj2(String srcPath, String dstPath, String tempPath, boolean firstFlag, boolean secondFlag);

    public native String ComBineIosData(String iosDataPath, String androidid);

    public native String setLogPathj(String logPath);

    public native void WSSetLogPath(String nonSandboxPath);

    public native int WSConvertIosToAndroid(String srcDatabasePath, String srcWaiChatPath,

                                            String mediaPath, String iosWhatsappPath,

                                            String thumbnailPath, boolean isNeedCompress,

                                            String thumbPath, String saveIosChatsPath);


    public native String dbAnd2Iosset(String srcPath, String dstPath, String tempPath, String mediaPath, String extraPath, String optionPath);

    public native int WhatsappStickerConvert(String srcPath, String dstPath, String tempPath);

}
