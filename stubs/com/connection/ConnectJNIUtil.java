/*
 * Stand-in for ConnectJNIUtil of the native iPhone link, which can't be had here: the id of the
 * app whose data is moved (ConnectJNI.SocialAppKind.id), chosen by the transfer type the user
 * picked (1 = WhatsApp Business, else WhatsApp).
 */
package com.connection;

import mt.cydalin.baselibrary.utils.SaveUtils;

public final class ConnectJNIUtil {

    private ConnectJNIUtil() {
    }

    /** App kind of the Android-to-iPhone calls. */
    public static int getSocialId() {
        return kind().id;
    }

    /** App kind of the calls that read the iPhone backup's database. */
    public static int getSocialDBId() {
        return kind().id;
    }

    private static ConnectJNI.SocialAppKind kind() {
        return SaveUtils.getTransType() == 1
                ? ConnectJNI.SocialAppKind.WABusiness_Social
                : ConnectJNI.SocialAppKind.WhatsApp_Social;
    }
}
