/*
 * Wraps an adid string that is sent as the extra field of ReqReportGoogleOrderBean.
 */
package com.cydalin.userinfo.beans

class ReportGoogleOrderExtraBean(var adid: String)
