/*
 * Builds the request body that reports a finished log upload. It combines the upload response, the
 * log entry, and the device, app and user identifiers, and toString renders it as JSON with one
 * file entry.
 */
package mt.cydalin.baselibrary.bean;

import androidx.annotation.NonNull;

import java.util.Arrays;

import mt.cydalin.baselibrary.config.AppKeyAndIdConfig;
import mt.cydalin.baselibrary.network_report.UidUtil;
import mt.cydalin.baselibrary.utils.JSONUtils;
import mt.cydalin.baselibrary.utils.StringUtils;
import mt.cydalin.baselibrary.utils.UIUtils;
import mt.cydalin.baselibrary.utils.klog.LogBean;

import com.cydalin.userinfo.utils.UserUtils;

/**
 * 上报oss上传成功到服务器的请求数据
 */
public class ReqOssSuccessReport {
    public String remark; // 用户描述
    public String client_sign; // 用户标识符
    public int pid; //产品id
    public String version; // 版本号
    public long wsid;
    public int type; //日志类型
    public ReqOssSuccessReportFiles[] files; // 上传文件列表

    public ReqOssSuccessReport(RspOssBean rspOssBean,LogBean logBean) {
        remark = logBean.getRemark();
        client_sign = UidUtil.getDeviceId();
        // toInt receives -1 as its fallback value for an app id that is not numeric.
        pid = StringUtils.toInt(AppKeyAndIdConfig.getInstance().getAPP_ID(),-1);
        version = UIUtils.versionName;
        // Clamps negative user ids to 0, so -1 becomes 0.
        wsid = Math.max(UserUtils.INSTANCE.getUserIdOnDefault(), 0L);
        type = logBean.getOssType();
        files = new ReqOssSuccessReportFiles[]{new ReqOssSuccessReportFiles(rspOssBean, logBean)};
    }

    @Override
    @NonNull
    public String toString() {
        // The JSON is built by hand: wsid is not written, only remark is escaped, and a null
        // remark becomes the text "null". Arrays.toString gives "[{...}]" from each file's own
        // toString.
        return "{" +
                "\"client_sign\":\"" + client_sign + '\"' +
                ",\"pid\":" + pid +
                ",\"version\":\"" + version + '\"' +
                ",\"type\":" + type +
                ",\"remark\":" + JSONUtils.toJSONString(String.valueOf(remark)) +
                ",\"files\":" + Arrays.toString(files) +
                '}';
    }

}
