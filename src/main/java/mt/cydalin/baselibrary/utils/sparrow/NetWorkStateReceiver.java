/*
 * Receiver that, for each broadcast it gets, first notifies the Sensors Data push auto-track
 * helper and then resends the app and device base info to SparrowSdk, using the same arguments as
 * collectBaseInfo.
 */
package mt.cydalin.baselibrary.utils.sparrow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import mt.cydalin.baselibrary.config.AppKeyAndIdConfig;
import mt.cydalin.baselibrary.utils.NetUtils;
import mt.cydalin.baselibrary.utils.ToolUtil;
import mt.cydalin.baselibrary.utils.UIUtils;

import sparrowsdk.SparrowSdk;

public class NetWorkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // This call runs before the SDK call. That later call throws NumberFormatException out of
        // onReceive when APP_ID is not a decimal long.
        PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
        // Resends base info to SparrowSdk on every broadcast, so the reported IP follows network
        // changes. Unlike collectBaseInfo, it ignores isHasSparrow.
        SparrowSdk.setBaseInfo(AppKeyAndIdConfig.getInstance().getSPARROW_TRACKID(),
                Long.parseLong(AppKeyAndIdConfig.getInstance().getAPP_ID()),
                ToolUtil.getVersionName(), ToolUtil.getCurrentTimeZone(),
                NetUtils.getIpAddress(UIUtils.getContext()),
                ToolUtil.getDeviceDefaultLanguage(),
                ToolUtil.getPhoneBrand(), ToolUtil.getBuildVersion(),
                64, ToolUtil.getDeviceDefaultLanguage(),
                0,"","");
    }
}
