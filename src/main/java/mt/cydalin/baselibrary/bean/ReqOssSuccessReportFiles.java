/*
 * Describes the single uploaded file inside a success report. The storage location comes from the
 * upload response, and the name, size and type come from the log entry.
 */
package mt.cydalin.baselibrary.bean;

import androidx.annotation.NonNull;

import mt.cydalin.baselibrary.utils.klog.LogBean;

/**
 * 上报oss上传成功请求数据 --文件
 */
public class ReqOssSuccessReportFiles {
    public String path; // 文件路径url
    public String file_name; // 文件名称
    public long file_size; // 文件大小byte
    public String file_type; // 文件类型
    public String region; // 文件存放区域
    public String bucket; // 文件所在bucket

    public ReqOssSuccessReportFiles(RspOssBean rspOssBean, LogBean logBean) {
        // The full object path is the response prefix plus the file name, so "logs/" and "a.zip"
        // give "logs/a.zip".
        path = rspOssBean.getPath() + logBean.getFileName();
        file_name = logBean.getFileName();
        file_size = logBean.getFileLength();
        // Stored as text, so toString quotes it, unlike the numeric type of the report.
        file_type = String.valueOf(logBean.getOssType());
        RspOssParamBean params = rspOssBean.getParams();
        region = params.getRegion();
        bucket = params.getBucket_name();
    }

    @Override
    @NonNull
    public String toString() {
        return "{" +
                "\"path\":\"" + path + '\"' +
                ",\"file_name\":\"" + file_name + '\"' +
                ",\"file_size\":" + file_size +
                ",\"file_type\":\"" + file_type + '\"' +
                ",\"region\":\"" + region + '\"' +
                ",\"bucket\":\"" + bucket + '\"' +
                '}';
    }

}
