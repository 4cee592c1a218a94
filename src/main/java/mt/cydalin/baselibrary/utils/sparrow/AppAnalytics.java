/*
 * Holds string identifiers that the code's own comments call tracking points: event names,
 * parameter names and parameter values for flows such as subscription and discount pages, phone
 * transfer, backup and restore, decryption, code verification, desktop backup and rating. There
 * are no methods or instance state, so callers read the public static fields directly. Static
 * final fields set from a literal are compile-time constants that Java copies into each class that
 * reads them, so changing one means recompiling those readers. Plain static fields are read at run
 * time, and any code can reassign them. Several fields share one string value, so a recorded value
 * does not always show which field produced it.
 */
package mt.cydalin.baselibrary.utils.sparrow;

/**
 * Every member is a static field, so nothing here needs an instance to be read.
 */
public class AppAnalytics {

    /**
     * The value differs from the field name, so anything matching on recorded data must look for
     * Subscribed_Sku, not Billing_Sku.
     */
    public static final String Billing_Sku="Subscribed_Sku";//订阅用户订阅的sku
    public static final String Key_Type="Key_Type";
    public static final String Key_Other="Key_Other";


    /**
     * Quarter_Buy, Annual_Buy and Subscribed_User are final literals, so each is inlined wherever
     * it is read. Their comments mark the first two as subsets of the subscribed users that
     * Subscribed_User covers as a whole.
     */
    public static final String Quarter_Buy = "Quarter_Buy";//订阅用户--季度付费的用户群
    public static final String Annual_Buy = "Annual_Buy";//订阅用户--年度付费的用户群
    public static final String Subscribed_User = "Subscribed_User";//所有目前订阅用户


    /**
     * Unlike the final block above, If_Local_Key and If_Local_Login are not final. An assignment
     * from any class replaces the value for every later reader, and readers see the change without
     * being recompiled.
     */
    public static String If_Local_Key = "If_Local_Key";
    public static String If_Local_Login = "If_Local_Login";


    public static String First_Open = "First_Open";
    public static String App_Open = "App_Open";
    public static String App_quit = "App_quit";//用户退出APP
    public static String Open_Type = "Open_Type";
    /**
     * Loading_Time is final while the open-related fields just above are not, so a change to its
     * literal reaches other classes only after they are recompiled.
     */
    public static final String Loading_Time = "Loading_Time";

    //搜索流量数据
    public static final String Select_Data = "Select_Data";//开始搜索流量数据
    /**
     * Values in this group drop the Select_ prefix. Photos, Videos and Files here hold the same
     * strings as the Photos, Videos and Files fields in the backup-content group further down, so
     * a recorded value cannot show which field was used.
     */
    public static final String Select_Photos = "Photos";//图片
    public static final String Select_Videos = "Videos";//视频
    public static final String Select_GIF = "GIF";//动图
    public static final String Select_Text = "Text";//文本
    public static final String Select_Emojis = "Emojis";//Emojis
    public static final String Select_Vioce = "Vioce";//语音
    public static final String Select_Location = "Location";//位置
    public static final String Select_Sticker = "Sticker";//贴纸(默认、自定义)
    public static final String Select_Files = "Files";//文件
    /**
     * The value is upper-case ALL, while the rest of the group is mixed case apart from GIF.
     * String.equals is case-sensitive, so a comparison must match this exact casing.
     */
    public static final String Select_ALL = "ALL";//全部

    //时间筛选方式
    public static final String Select_Time = "Select_Time";
    /**
     * The time-range values also carry no Select_ prefix in their strings.
     */
    public static final String Select_Last_3_months = "Last_3_months";//最近3个月
    public static final String Select_Last_1_year = "Last_1_year";//最近1年
    public static final String Select_Last_3_years = "Last_3_years";//最近3年
    public static final String Select_CallLogs = "CallLogs";//通话记录
    /**
     * CallLogs just above drops the prefix, but Select_Contact keeps Select_ in its value, so the
     * two do not follow one naming pattern.
     */
    public static final String Select_Contact = "Select_Contact";//联系人


    /**
     * Each discount level, 90, 80 and 70, appears in four fields: Discount_N_Page,
     * Discount_N_Receive, Purchase_N_Page and Purchase_N_Success. The set stays parallel only if a
     * level is added to or removed from all four together.
     */
    public static final String Discount_90_Page= "Discount_90_Page";//点击进入动态折扣90页面
    public static final String Discount_70_Page ="Discount_70_Page";//点击进入动态折扣70页面

    public static final String Discount_80_Page = "Discount_80_Page";//点击进入动态折扣80页面
    public static final String Discount_90_Receive = "Discount_90_Receive";//领取动态折扣90优惠券
    public static final String Discount_80_Receive = "Discount_80_Receive";//领取动态折扣80优惠券
    public static final String Discount_70_Receive = "Discount_70_Receive";//领取动态折扣70优惠券

    public static final String Purchase_80_Page = "Purchase_80_Page";//进入8折支付界面

    public static final String Purchase_70_Page = "Purchase_70_Page";//进入7折支付界面
    public static final String Purchase_90_Page = "Purchase_90_Page";//进入9折支付界面
    public static final String Purchase_80_Success = "Purchase_80_Success";//进入8折支付成功
    public static final String Purchase_70_Success = "Purchase_70_Success";//进入7折支付成功
    public static final String Purchase_90_Success = "Purchase_90_Success";//进入9折支付成功



    /**
     * By their comments, the three open-screen fields cover the page, the Buy click and success,
     * but they are declared in the reverse of that order.
     */
    public static final String Open_Screen_Buy_Success="Open_Screen_Buy_Success";//开屏支付界面支付成功
    public static final String Open_Screen_Buy="Open_Screen_Buy";//点击开屏支付界面Buy
    public static final String Open_Screen_Page = "Open_Screen_Page";//进入开屏支付界面

    /**
     * The four Check_ fields are final, and each value equals its field name.
     */
    public static final String Check_Sticker = "Check_Sticker";//查看贴纸列表
    public static final String Check_Files = "Check_Files";//查看所有文件
    public static final String Check_Photo = "Check_Photo";//查看所有图片
    public static final String Check_Video = "Check_Video";//查看所有视频
    /**
     * The field is Click_Display but the value is Click_Data, and recorded data carries the value.
     */
    public static final String Click_Display = "Click_Data";

    public static final String Slide_Picture="Slide_Picture";//是否播放了轮播图(包含点击)
    public static final String No_Sticker="No_Sticker";//是否显示了"没有贴纸"的UI("最近3个月视频"无贴纸的用户)

    /**
     * The value is lower case, unlike the field name, so an exact-match lookup must use
     * the_first_day.
     */
    public static final String The_First_Day="the_first_day";//打开当天

    //MDM登陆异常用户
    public static final String MDM_Fail_User= "MDM_Fail_User";

    /**
     * Account_Number and Accounts_Number differ by one letter in both name and value, and both can
     * be reassigned.
     */
    public static String Account_Number = "Account_Number";
    public static String Accounts_Number = "Accounts_Number";
    //启动
    public static String Launch = "Launch";
    //登录
    public static String Log_In = "Log_In";
    // 退出
    public static String Quit = "Quit";
    public static String Google_Account = "Google_Account";
    //开屏广告支付
    public static String App_ABTest_Flag = "App_ABTest_Flag";
    public static String App_Authorize = "App_Authorize";
    public static String User_Phone_Number = "User_Phone_Number";
    public static String User_Phone_Number_End = "User_Phone_Number_End";
    public static String Phone_Number = "Phone_Number";
    public static String Transmission_Method = "Transmission_Method";
    public static String Transmission_Method_Type = "Transmission_Method_Type";
    /**
     * The two type values drop the Transmission_Method_Type_ prefix and hold only the direction,
     * Android_iOS or iOS_Android.
     */
    public static String Transmission_Method_Type_Android_iOS = "Android_iOS";
    public static String Transmission_Method_Type_iOS_Android = "iOS_Android";
    public static String Sending_Method = "Sending_Method";
    public static String Start_Connect = "Start_Connect";
    public static String Enter_OTG_Choose_Page = "Enter_OTG_Choose_Page";//点击进入OTG选择界面
    public static String Click_OTG = "Click_OTG";////OTG选择界面，点击 Open OTG 按钮上的埋点

    /**
     * The seven Android_Device_ and Android_Capacity_ fields are tied by their comments to the
     * start-transfer click. The iOS group further down mirrors them with iOS_ names, but it has no
     * brand or language field.
     */
    public static String Android_Device_Brand = "Android_Device_Brand";//点击开始传输--Android设备品牌
    public static String Android_Device_Model = "Android_Device_Model";//点击开始传输--Android设备型号
    public static String Android_Device_System_Version = "Android_Device_System_Version";//点击开始传输--Android设备系统
    public static String Android_Device_Language = "Android_Device_Language";//点击开始传输--Android设备系统支持的语言
    public static String Android_Device_Capacity = "Android_Device_Capacity";//点击开始传输--Android设备总容量
    public static String Android_Device_Remaining_Capacity = "Android_Device_Remaining_Capacity";//点击开始传输--Android设备剩余容量
    public static String Android_Capacity_Judgment = "Android_Capacity_Judgment";//点击开始传输--Android设备剩余容量是否可以支持传输

    /**
     * Unlike the Transmission_Method_Type values, these two keep their full field names as values.
     */
    public static String Choose_Android_iOS = "Choose_Android_iOS";//android/ios选择界面，点击android/ios上的埋点
    public static String Choose_iOS_Android = "Choose_iOS_Android";//android/ios选择界面，点击ios/android上的埋点
    public static String Enter_Connect_Page = "Enter_Connect_Page";//点击后相当于是进了连接界面
    public static String Choose_Connection_Method = "Choose_Connection_Method";//进了连接界面，会点击蓝牙或QR code的某一种，只统计蓝牙或QR code点击量即可。QR Code/Bluetooth
    /**
     * Six final Click_FAQ_ fields cover FAQ entry points on different screens. The general
     * Click_FAQs field further down is a separate, non-final string.
     */
    public static final String Click_FAQ_Enter_Phone = "Click_FAQ_Enter_Phone";//点击进入FAQ的页面点击量,帮助文档界面中,点击入口
    public static final String Click_FAQ_Enter_Code = "Click_FAQ_Enter_Code";//点击进入FAQ的页面点击量---二维码界面，点击 FAQs 按钮上的埋点
    public static final String Click_FAQ_Data_View = "Click_FAQ_Data_View";//点击进入FAQ的页面点击量---数据获取界面，点击 FAQs 按钮上的埋点
    public static final String Click_FAQ_Transferring = "Click_FAQ_Transferring";//点击进入FAQ的页面点击量---数据传输界面，点击 FAQs 按钮上的埋点
    public static final String Click_FAQ_Parsting_Backup = "Click_FAQ_Parsting_Backup";//点击进入FAQ的页面点击量---数据解析界面，点击 FAQs 按钮上的埋点
    public static final String Click_FAQ_Android_11 = "Click_FAQ_Android_11";//点击进入FAQ的页面点击量---手机系统android11界面，点击 FAQs 按钮上的埋点

    public static String If_Authorized = "If_Authorized";//二维码界面，判断用户是否已经授权，已授权情况下，进入二维码界面界面默认进入统计---已授权
    public static String Confirm_Ppopup_Page = "Confirm_Ppopup_Page";//二维码界面，判断用户是否已经授权，未授权情况下，弹出连不上WSID的提示弹窗(授权)
    /**
     * The three Confirm_Ppopup_Page_ values drop their prefix. Click_Sign and Click_Buy_Now are
     * the same strings as the Click_Sign and Click_Buy_Now fields near the end of the class, so
     * these popup clicks and those clicks record identical values.
     */
    public static String Confirm_Ppopup_Page_Click_Sign = "Click_Sign";//二维码界面，判断用户是否已经授权，未授权情况下，弹出连不上WSID的提示弹窗，点击 Sign 外的其他区域的埋点
    public static String Confirm_Ppopup_Page_Click_Buy_Now = "Click_Buy_Now";//二维码界面，判断用户是否已经授权，未授权情况下，弹出连不上WSID的提示弹窗，点击 Buy Now 按钮,未授权情况下支付按钮点击量
    public static String Confirm_Ppopup_Page_Select_Done = "Select_Done";//二维码界面，判断用户是否已经授权，未授权情况下，弹出连不上WSID的提示弹窗，选择相应窗口，点击 Done 按钮,未授权情况下Done按钮点击量

    /**
     * The value is Transfer_Time, without the Authorized_ prefix that the field name carries.
     */
    public static String Authorized_Transfer_Time = "Transfer_Time";//数据传输界面，从授权完成后点击 Start Transfer 到手机连接并点击弹窗begin按钮，的时间间隔
    public static String Authorize_Transfer = "Authorize_Transfer";//付费用户传输次数
    public static String Authorize_Transfer_Trial = "Authorize_Transfer_Trial";//试用传输次数
    /**
     * Trial_Start_Transfer and Authorize_Transfer_Trial are distinct strings, even though both
     * concern trial transfers.
     */
    public static String Trial_Start_Transfer = "Trial_Start_Transfer";
    public static String Authorized_Allow = "Authorized_Allow";//二维码界面，判断，完成设置并进入二维码界面，
    public static String Clcik_WhatsApp = "Clcik_WhatsApp";//在电脑授权界面上，填写选择WhatsApp完成授权后，进入WhatsApp数据主界面的点击事件
    //重复订阅
    public static final String No_Purchase_Pop_Times= "No_Purchase_Pop_Times";//重复订阅弹窗次数
    /**
     * No_Purchase_Pop_Times, Purchase_Pop_Times and Purchase_Done_Time are final, while
     * Purchase_Judgment below is not.
     */
    public static final String Purchase_Pop_Times= "Purchase_Pop_Times";//新增点击重复订阅弹窗的订阅按钮次数
    public static final String Purchase_Done_Time="Purchase_Done_Time";
    /**
     * The value fields that follow, purchased, non_purchased, unsubscribe_user, first_purchased
     * and re_purchsed, are all lower case, unlike every field name in the group.
     */
    public static String Purchase_Judgment = "Purchase_Judgment";//支付界面，支付的是什么类型--subscribed（订阅用户）--cancelled（订阅用户已取消并过期）--non_purchased(除上述两种状态的用户)
    public static final String Purchased = "purchased";//--已点击订阅--未点击订阅--目前此版本未点击订阅
    public static final String Non_Purchased = "non_purchased";//未点击订阅但过期
    public static final String Unsubscribe_User = "unsubscribe_user";//未点击订阅过期用户

    /**
     * The word order in the value is reversed from the field name: Purchased_First holds
     * first_purchased and Purchased_Re holds re_purchsed.
     */
    public static final String Purchased_First="first_purchased";//未点击时间在前天之前
    public static final String Purchased_Re="re_purchsed";//点击订阅是在前天
    //活动
    public static final String A_Sub_User= "A_Sub_User";//A组的订阅用户
    /**
     * A_Sub_User and B_Times_User are final, while Returen_User in the same group can be
     * reassigned.
     */
    public static final String B_Times_User= "B_Times_User";//B组的多次使用用户
    public static String Returen_User= "Returen_User";//B组的返回用户


    /**
     * The values spell out WhatsApp and WhatsApp_Business in mixed case with a lower-case version
     * suffix, unlike the upper-case field names.
     */
    public static String Android_WHATSAPP_VERSION = "Android_WhatsApp_version";//WhatsApp的版本号---安卓
    public static String Android_WHATSAPP_WB_VERSION = "Android_WhatsApp_Business_version";//WhatsApp Business的版本号---安卓

    public static String WB_Backup = "WB_Backup";//是否备份
    public static String WB_User = "WB_User";
    public static String Click_WB = "Click_WB";
    //重复订阅
    public static String Add_wa_Purchase = "Add_wa_Purchase";
    /**
     * Each wa_ field has a wb_ twin, giving six fields in all: Add_..._Purchase, ..._Purchase and
     * ..._Purchase_Done.
     */
    public static String Add_wb_Purchase = "Add_wb_Purchase";
    //试用升级订阅
    public static String wa_Purchase = "wa_Purchase";

    public static String wb_Purchase = "wb_Purchase";
    //    重复订阅是否成功
    public static String wa_Purchase_Done = "wa_Purchase_Done";
    public static String wb_Purchase_Done = "wb_Purchase_Done";
    public static String Authorized_Completed = "Authorized_Completed";//授权完成 步骤一
    /**
     * The result key is followed by four value fields: Success and Fail, each with a _Click
     * variant.
     */
    public static String Authorized_Completed_Result = "Authorized_Completed_Result";//授权完成，用户授权的最终结果（success，fail，成功和失败分开，区分系统是android还是ios哦，达到每天了解，哪个系统的问题更多，针对性优化）
    public static String Authorized_Completed_Result_Success = "Authorized_Completed_Result_Success";//授权完成成功
    public static String Authorized_Completed_Result_Fail = "Authorized_Completed_Result_Fail";//授权完成失败
    public static String Authorized_Completed_Result_Success_Click = "Authorized_Completed_Result_Success_Click";//授权完成后的点击埋点
    public static String Authorized_Completed_Result_Fail_Click = "Authorized_Completed_Result_Fail_Click";//授权完成后的点击埋点
    /**
     * Authorized_Generate_Backup_Fail and _Success each have their own detail fields. Fail has
     * Code and Msg, and Success has the size, duration and consumption fields.
     */
    public static String Authorized_Generate_Backup_Result = "Authorized_Generate_Backup_Result";//备份是否成功，成功分开埋点
    public static String Authorized_Generate_Backup_Fail = "Authorized_Generate_Backup_Fail";//备份失败
    public static String Authorized_Generate_Backup_Fail_Code = "Authorized_Generate_Backup_Fail_Code";//异常返回状态码
    public static String Authorized_Generate_Backup_Fail_Msg = "Authorized_Generate_Backup_Fail_Msg";//异常返回信息
    public static String Authorized_Generate_Backup_Success = "Authorized_Generate_Backup_Success";//生成备份-------成功备份（分开统计成功与失败）
    public static String Authorized_Generate_Backup_Success_Size = "Authorized_Generate_Backup_Success_Size";//备份大小
    public static String Authorized_Generate_Backup_Success_DB_Size = "Authorized_Generate_Backup_Success_DB_Size";//备份数据库大小
    public static String Authorized_Generate_Backup_Success_Attachment_Size = "Authorized_Generate_Backup_Success_Attachment_Size";//备份附件大小
    public static String Authorized_Generate_Backup_Success_Entirety_Size = "Authorized_Generate_Backup_Success_Entirety_Size";//备份整体大小
    public static String Authorized_Generate_Backup_Success_Duration = "Authorized_Generate_Backup_Success_Duration";//备份时长
    public static String Authorized_Generate_Backup_Success_Aower_Consumption = "Authorized_Generate_Backup_Success_Aower_Consumption";//备份整体耗电量
    /**
     * These four Authorized_Restore_Backup_Success_ fields are declared inside the generate-backup
     * group.
     */
    public static String Authorized_Restore_Backup_Success_Entirety_Size = "Authorized_Restore_Backup_Success_Entirety_Size";//全部恢复大小（包括数据库、附件）
    public static String Authorized_Restore_Backup_Success_Attachment_Size = "Authorized_Restore_Backup_Success_Attachment_Size";//附件恢复大小
    public static String Authorized_Restore_Backup_Success_DB_Size = "Authorized_Restore_Backup_Success_DB_Size";//数据库恢复大小
    public static String Authorized_Restore_Backup_Success_Aower_Consumption = "Authorized_Restore_Backup_Success_Aower_Consumption";//恢复耗电量

    /**
     * Generate-done has a base, a _Success and a _Trial variant. Restore-done below adds a fourth,
     * _Success_Trial.
     */
    public static String Authorized_Generate_Backup_Done= "Authorized_Generate_Backup_Done";//备份完成---第二步
    public static String Authorized_Generate_Backup_Done_Success= "Authorized_Generate_Backup_Done_Success";
    public static String Authorized_Generate_Backup_Done_Trial= "Authorized_Generate_Backup_Done_Trial";//试用备份

    public static String Authorized_Restore_Backup_Done= "Authorized_Restore_Backup_Done";//恢复完成
    public static String Authorized_Restore_Backup_Done_Success= "Authorized_Restore_Backup_Done_Success";//恢复完成并成功
    public static String Authorized_Restore_Backup_Done_Trial= "Authorized_Restore_Backup_Done_Trial";//试用恢复
    public static String Authorized_Restore_Backup_Done_Success_Trial= "Authorized_Restore_Backup_Done_Success_Trial";

    public static String Authorized_Interruption= "Authorized_Interruption";//流程中断
    public static String Authorized_Interruption_Trial= "Authorized_Interruption_Trial";
    public static String Authorized_Interruption_Percentage_progress= "Authorized_Interruption_Percentage_progress";


    public static String Authorized_Restore_Success= "Authorized_Restore_Success";//传输成功结果
    public static String Authorized_Restore_CancelAutomatic= "Authorized_Restore_CancelAutomatic";//cancelled while the transfer was started automatically
    public static String Authorized_Restore_CancelHistory= "Authorized_Restore_CancelHistory";//cancelled while a transfer time from an earlier run was known
    public static String Authorized_Restore_Success_Duration= "Authorized_Restore_Success_Duration";
    /**
     * Fail has Code and Msg detail fields. The two fields after them drop the prefix from their
     * values, Return_Forty and Click_Iphone_Restart_OK, while Authorized_Restore_Five_Battery
     * keeps it.
     */
    public static String Authorized_Restore_Fail= "Authorized_Restore_Fail";//传输失败结果
    public static String Authorized_Restore_Fail_Code= "Authorized_Restore_Fail_Code"; //传输失败结果
    public static String Authorized_Restore_Fail_Msg= "Authorized_Restore_Fail_Msg";  //传输失败结果
    public static String Authorized_Restore_Fail_Msg_Return_Forty= "Return_Forty";  //回到40之前
    public static String Authorized_Restore_Fail_Msg_Click_Iphone_Restart_OK= "Click_Iphone_Restart_OK";  //点击手机重启 OK
    public static String Authorized_Restore_Five_Battery= "Authorized_Restore_Five_Battery";  //点击低电情况


    /**
     * Start-generate and start-restore each have a _Trial twin. The desktop variants are declared
     * further down.
     */
    public static String Authorized_Start_Generate_Backup= "Authorized_Start_Generate_Backup";//开始备份数据
    public static String Authorized_Start_Generate_Backup_Trial= "Authorized_Start_Generate_Backup_Trial";
    public static String Authorized_Start_Restore_Backup= "Authorized_Start_Restore_Backup";//开始恢复数据
    public static String Authorized_Start_Restore_Backup_Trial= "Authorized_Start_Restore_Backup_Trial";
    public static String Authorized_Guide_Page= "Authorized_Guide_Page";//指南页
    public static String Backup_Completed= "Backup_Completed";
    public static String If_Have_Backup= "If_Have_Backup";//查看是否有备份数据
    public static String Backup_Type= "Backup_Type";
    /**
     * The Backup_Type_ values drop the prefix. NO_Backup has an upper-case NO, while the Within
     * and Without values are mixed case.
     */
    public static String Backup_Type_NO_Backup= "NO_Backup";
    public static String Backup_Type_Within_Two_Hour= "Within_Two_Hour";
    public static String Backup_Type_Without_Two_Hour= "Without_Two_Hour";
    /**
     * Without_Two_Hour_Page is a separate string from Backup_Type_Without_Two_Hour, whose value is
     * only Without_Two_Hour.
     */
    public static String Without_Two_Hour_Page= "Without_Two_Hour_Page";
    public static String Backup_WhatsApp= "Backup_WhatsApp";
    public static String Backup_WhatsApp_Uri= "Backup_WhatsApp_Uri";
    public static String Analyze_Backup= "Analyze_Backup";
    public static String If_Enable_TwoStep= "If_Enable_TwoStep";
    public static String Verify_TwoStep= "Verify_TwoStep";
    public static String Verify_TwoStep_Result= "Verify_TwoStep_Result";
    /**
     * Guide_type has a lower-case t in both name and value.
     */
    public static String Guide_type= "Guide_type";
    public static String Graphic= "Graphic";
    public static String View_Guide= "View_Guide";
    public static String Enter_LogIn_Page= "Enter_LogIn_Page";

    public static String Backup_Content= "Backup_Content"; //备份成功后用户选择备份的种类
    /**
     * Photos, Videos and Files here are identical values to the Select_Photos, Select_Videos and
     * Select_Files strings.
     */
    public static String Texts= "Texts";
    public static String Photos= "Photos";
    public static String Videos= "Videos";
    public static String Files= "Files";
    public static String Audios= "Audios";
    /**
     * The amount fields cover all five kinds. The size fields cover Photos_Texts together and
     * Videos, Files and Audios separately, so there is no Texts_Size.
     */
    public static String Texts_Amount= "Texts_Amount";
    public static String Photos_Amount= "Photos_Amount";
    public static String Videos_Amount= "Videos_Amount";
    public static String Files_Amount= "Files_Amount";
    public static String Audios_Amount= "Audios_Amount";
    public static String Photos_Texts_Size= "Photos_Texts_Size";
    public static String Videos_Size= "Videos_Size";
    public static String Files_Size= "Files_Size";
    public static String Audios_Size= "Audios_Size";

    public static String Authorized_Restore_Result= "Authorized_Restore_Result";
    public static String Result_Page= "Result_Page";

    /**
     * These fields mirror the Android device fields for model, system version, capacity, remaining
     * capacity and the capacity judgment.
     */
    public static String iOS_Device_Model= "iOS_Device_Model";//ios型号
    public static String iOS_Device_System_Version= "iOS_Device_System_Version";//ios系统版本
    public static String iOS_Device_Capacity= "iOS_Device_Capacity";//ios设备总容量
    public static String iOS_Device_Remaining_Capacity= "iOS_Device_Remaining_Capacity";//ios设备剩余容量
    public static String iOS_Capacity_Judgment= "iOS_Capacity_Judgment";//ios容量是否满足判断按钮
    public static String If_External_SD= "If_External_SD";//是否放置在外置存储器SD中


    /**
     * Decrypt_Result leads Success and Fail. Success has a duration field and Fail has a reason
     * field, instead of the code and message pair used by other result groups.
     */
    public static String Decrypt_Result= "Decrypt_Result";//解析结果
    public static String Decrypt_Success= "Decrypt_Success";//解析成功及结果
    public static String Decrypt_Success_Duration= "Decrypt_Success_Duration";//完成总时间及各自时间点
    public static String Decrypt_Fail= "Decrypt_Fail";//解析失败
    public static String Decrypt_Fail_Reason= "Decrypt_Fail_Reason";//解析失败阶段

    /**
     * Send and verify failures each have a code field and a message field, and Send_Fail also has
     * a page field.
     */
    public static String Send_Code_Result= "Send_Code_Result";//点击发送验证码
    public static String Send_Code_Type= "Send_Code_Type";//点击语音
    public static String Verify_Code_Result= "Verify_Code_Result";//点击验证码结果
    public static String Verify_Code_Type= "Verify_Code_Type";//点击验证类型
    public static String Send_Success= "Send_Success";//发送验证码成功
    public static String Send_Fail= "Send_Fail";//发送验证码失败
    public static String Send_Fail_Code= "Send_Fail_Code";
    public static String Send_Fail_Msg= "Send_Fail_Msg";
    public static String Send_Fail_Page= "Send_Fail_Page";

    /**
     * Verify_Voice, Verify_SMS and Send_SMS pair with Send_Voice, which is declared near the end
     * of the class.
     */
    public static String Verify_Voice= "Verify_Voice";
    public static String Verify_SMS= "Verify_SMS";
    public static String Send_SMS= "Send_SMS";
    public static String Verify_Fail_Code= "Verify_Fail_Code";
    public static String Verify_Fail_Msg= "Verify_Fail_Msg";
    public static String Verify_Fail_Type= "Verify_Fail_Type";
    public static String Verify_Verification_Code= "Verify_Verification_Code";
    /**
     * Connect_Fail has Code and Msg fields, and Connect_Success is declared after
     * Scan_Log_Success.
     */
    public static String Connect_Result= "Connect_Result";
    public static String Connect_Fail= "Connect_Fail";
    public static String Connect_Fail_Code= "Connect_Fail_Code";
    public static String Connect_Fail_Msg= "Connect_Fail_Msg";
    public static String Scan_Log_Success= "Scan_Log_Success";
    public static String Connect_Success= "Connect_Success";

    public static String Enter_Backup_Page= "Enter_Backup_Page";
    public static String Start_Judgment_Capacity= "Start_Judgment_Capacity";
    /**
     * FindMy appears in two fields, Start_Judgment_FindMy and If_ClosedFindMy, and the second has
     * no underscore before FindMy.
     */
    public static String Start_Judgment_FindMy= "Start_Judgment_FindMy";
    public static String If_ClosedFindMy= "If_ClosedFindMy";
    public static String Start_Judgment_WhatsApp= "Start_Judgment_WhatsApp";
    public static String Generate_Backup_DB= "Generate_Backup_DB";
    public static String Generate_Result= "Generate_Result";
    public static String Generate_Success_Duration= "Generate_Success_Duration";
    public static String Generate_AttachmentDB_Done= "Generate_AttachmentDB_Done";
    public static String Start_Decrypt= "Start_Decrypt";
    public static String Decrypt_Done= "Decrypt_Done";
    public static String Iphone_Equipment= "Iphone_Equipment";


    public static String Send_Verification_Code = "Send_Verification_Code";//发送验证码
    public static String Click_Next_Key = "Click_Next_Key";//点击 Next 按钮
    public static String Click_Keyboard_Lock = "Click_Keyboard_Lock";
    public static String Click_Keyboard_Unlock = "Click_Keyboard_Unlock";
    public static String Sign_Page = "Sign_Page";//用户进入登录界面
    /**
     * The value drops the Sign_Page_ prefix and is just Subscribed_Sign.
     */
    public static String Sign_Page_Subscribed_Sign = "Subscribed_Sign";//用户进入Subscribed_Sign Subscribed
    public static String Sign_Done = "Sign_Done";//点击购买完成界面
    /**
     * All the Sign_Done_ values drop that prefix. User_purchase has a lower-case p, and the fail
     * detail values are Sign_Fail_Code and Sign_Fail_Msg.
     */
    public static String Sign_Done_User_purchase = "User_purchase";
    public static String Sign_Done_Sign_Success = "Sign_Success";
    public static String Sign_Done_Sign_Fail = "Sign_Fail";
    public static String Sign_Done_Sign_Fail_Code = "Sign_Fail_Code";
    public static String Sign_Done_Sign_Fail_Msg = "Sign_Fail_Msg";
    public static String Connect_Done = "Connect_Done";//连接
    public static String Connect_Done_Result = "Connect_Done_Result";
    public static String Connect_Done_iOS = "Connect_Done_iOS";
    public static String Start_Download = "Start_Download";

    /**
     * Download_Result leads Success and Fail. Only Success has a duration field, and Fail has no
     * code or message field.
     */
    public static String Download_Done = "Download_Done";
    public static String Download_Result = "Download_Result";
    public static String Download_Success = "Download_Success";
    public static String Download_Fail = "Download_Fail";
    public static String Download_Success_Duration = "Download_Success_Duration";
    public static String Start_Generate_AttachmentDB = "Start_Generate_AttachmentDB";

    public static String Start_Decrypt_Path_Test = "Start_Decrypt_Path_Test";
    public static String Current_Path = "Current_Path";
    public static String Crypt_Path = "Crypt_Path";
    public static String Print_WutsFilePath_KeyPath_DBPath = "Print_WutsFilePath_KeyPath_DBPath";
    public static String Decrypt_Done_Test = "Decrypt_Done_Test";
    public static String Decrypt_Finish_Test = "Decrypt_Finish_Test";

    /**
     * Each numeric suffix has a start field and a done field. The done field puts the number
     * before Done, as in Decrypt_14_Done, while the start field puts it last.
     */
    public static String Start_Decrypt_14 = "Start_Decrypt_14";
    public static String Start_Decrypt_15 = "Start_Decrypt_15";
    public static String Decrypt_14_Done = "Decrypt_14_Done";
    public static String Decrypt_15_Done = "Decrypt_15_Done";


    public static String Start_Decrypt_File = "Start_Decrypt_File";
    /**
     * Decrypt_File_Version is the only final field in this block.
     */
    public static final String Decrypt_File_Version = "Decrypt_File_Version";
    public static String Decrypt_Backup_Attachment = "Decrypt_Backup_Attachment";
    public static String OTG_Choose = "OTG_Choose";
    public static String Start_Decrypt_Test = "Start_Decrypt_Test";
    public static String Used_Decrypt_Path = "Used_Decrypt_Path";
    public static String Decrypt_File_List = "Decrypt_File_List";
    public static String Decrypt_File_List_Path = "Decrypt_File_List_Path";



    public static String Click_Buy_Now_In_HangUp = "Click_Buy_Now_In_HangUp";//点击Buy_Now 按扭 Btn Ordinary_Button
    public static String  HangUp_Success_Click = "HangUp_Success_Click";//点击 Buy_Now 按扭 Btn Ordinary_Button

    public static String Active_Buy_Success = "Active_Buy_Success";
    public static String Go_To_Purchase = "Go_To_Purchase";
    public static String Click_Start_Transfer = "Click_Start_Transfer";
    public static String Enter_whatsapp_Data_Page = "Enter_whatsapp_Data_Page";
    public static String If_Install_WhatsApp = "If_Install_WhatsApp";
    public static String Clcik_OTG_Guide = "Clcik_OTG_Guide";
    public static String Click_Enter_Web = "Click_Enter_Web";
    public static String WhatsApp_Web = "WhatsApp_Web";
    public static String Click_Language = "Click_Language";
    /**
     * App_ABTest_Flag_A and _B have values that match their names, but the price variants below do
     * not.
     */
    public static String App_ABTest_Flag_A = "App_ABTest_Flag_A";
    public static String App_ABTest_Flag_B = "App_ABTest_Flag_B";




    // 统计开屏广告展示率
    public static String App_ABTest_Flag_Price_A = "A_ABTest_Flag_18.99";
    /**
     * The Price_A and Price_B values start with a single group letter rather than App_, and the
     * Type_A and Type_B values use App_ABTest_Price_, so neither pair repeats its field name.
     */
    public static String App_ABTest_Flag_Price_B = "B_ABTest_Flag_14.99";
    public static String App_ABTest_Flag_Price_Type_A = "App_ABTest_Price_A";
    public static String App_ABTest_Flag_Price_Type_B = "App_ABTest_Price_B";



    //Tracking dialog buy now button click rate中断 buynow/trial页面buy点击量
    public static String No_Trail_Click_Buy = "No_Trail_Click_Buy";
    public static String Secondary_Transmission_Error= "Secondary_Transmission_Error";
    public static String WSID_Behaviour = "WSID_Behaviour";
    public static String No_Trail_Buy_Page = "No_Trail_Buy_Page";
    public static String No_Trail_Buy_Success = "No_Trail_Buy_Success";


    /**
     * First_Time, Second_Time and Third_Time have no prefix of their own.
     */
    public static String First_Time = "First_Time";
    public static String Second_Time = "Second_Time";
    public static String Third_Time = "Third_Time";
    public static String Choose_Done = "Choose_Done";
    /**
     * HangUp_Result leads HangUp_Success and HangUp_Fail, and the failure has Code and Msg fields
     * like the other result groups.
     */
    public static String HangUp_Purchase_Window = "HangUp_Purchase_Window";
    public static String HangUp_Result = "HangUp_Result";
    public static String HangUp_Success = "HangUp_Success";
    public static String HangUp_Fail = "HangUp_Fail";
    public static String HangUp_Fail_Code = "HangUp_Fail_Code";
    public static String HangUp_Fail_Msg = "HangUp_Fail_Msg";
    /**
     * These two field names are upper case, but their values are mixed case: Desktop_Restore_Fail
     * and Desktop_Restore_Success.
     */
    public static String DESKTOP_RESTORE_FAIL = "Desktop_Restore_Fail";
    public static String DESKTOP_RESTORE_SUCCESS = "Desktop_Restore_Success";
    public static String Desktop_Start_Restore = "Desktop_Start_Restore";
    public static String Desktop_Restore_Result = "Desktop_Restore_Result";
    /**
     * The three Desktop_Restore_Result_ values drop the prefix, and they add Restore_Cancel beside
     * success and fail.
     */
    public static String Desktop_Restore_Result_Restore_Success = "Restore_Success";
    public static String Desktop_Restore_Result_Restore_Cancel = "Restore_Cancel";
    public static String Desktop_Restore_Result_Restore_Fail = "Restore_Fail";
    public static String Desktop_Restore_Done = "Desktop_Restore_Done";
    public static String Desktop_Start_Backup = "Desktop_Start_Backup";
    public static String Desktop_Backup_Success = "Desktop_Backup_Success";
    public static String Desktop_Behaviour = "Desktop_Behaviour";
    public static String Desktop_Type = "Desktop_Type";
    public static String Download_Type = "Download_Type";
    public static String Click_Trial = "Click_Trial";
    public static String Backup_Latest_Time = "Backup_Latest_Time";
    /**
     * Crypt_And holds the Crypt12 and Crypt14 values joined by a plus sign rather than an
     * underscore.
     */
    public static String Crypt12 = "Crypt12";
    public static String Crypt14 = "Crypt14";
    public static String Crypt15 = "Crypt15";
    public static String Crypt_And = "Crypt12+Crypt14";

    /**
     * The trial result set follows the authorized one: Success and Fail values with _Click
     * variants, then generate and restore results that each carry Code and Msg.
     */
    public static String Trial_Completed = "Trial_Completed";
    public static String Trial_Completed_Result = "Trial_Completed_Result";
    public static String Trial_Completed_Result_Success = "Trial_Completed_Result_Success";
    public static String Trial_Completed_Result_Fail = "Trial_Completed_Result_Fail";

    public static String Trial_Completed_Result_Success_Click = "Trial_Completed_Result_Success_Click";
    public static String Trial_Completed_Result_Fail_Click = "Trial_Completed_Result_Fail_Click";

    public static String Trial_Generate_Backup_Fail = "Trial_Generate_Backup_Fail";
    public static String Trial_Generate_Backup_Result = "Trial_Generate_Backup_Result";
    public static String Trial_Generate_Backup_Success = "Trial_Generate_Backup_Success";
    public static String Trial_Generate_Backup_Fail_Code = "Trial_Generate_Backup_Fail_Code";
    public static String Trial_Generate_Backup_Fail_Msg = "Trial_Generate_Backup_Fail_Msg";
    public static String Trial_Restore_Fail = "Trial_Restore_Fail";
    public static String Trial_Restore_Result = "Trial_Restore_Result";
    public static String Trial_Restore_Success = "Trial_Restore_Success";
    public static String Trial_Restore_Fail_Code = "Trial_Restore_Fail_Code";
    public static String Trial_Restore_Fail_Msg = "Trial_Restore_Fail_Msg";



    /**
     * Video is singular and is a different string from the Videos field.
     */
    public static String Video = "Video";

    // backup_completed
    public static String Backup_Completed_Time = "Backup_Completed_Time";
    public static String Backup_Completed_Capacity = "Backup_Completed_Capacity";
    public static String Backup_Completed_ExternalSD = "Backup_Completed_ExternalSD";
    public static String Desktop_Backup_Completed_Capacity = "Desktop_Backup_Completed_Capacity";

 /**
  * The Backup_Preparation_Step_ fields are declared in the order Start, Transfer, End, Prepare.
  * The comment lines between them name other fields in this class, such as Download_Success and
  * Generate_Backup_DB.
  */
 public static String Backup_Preparation_Step_Start= "Backup_Preparation_Step_Start";

    // Download_Success
    public static String Backup_Preparation_Step_Transfer = "Backup_Preparation_Step_Transfer";
    public static String Backup_Completed_Size = "Backup_Completed_Size";
    // Generate_Backup_DB
    public static String Authorized_Generate_Backup_Done_Desktop= "Authorized_Generate_Backup_Done_Desktop";//电脑端备份完成
    /**
     * The desktop done fields come as a base, a _Trial, a _Success and a _Success_Trial variant,
     * the same set as restore-done.
     */
    public static String Authorized_Generate_Backup_Done_Desktop_Trial= "Authorized_Generate_Backup_Done_Desktop_Trial";//电脑端备份完成
    public static String Authorized_Generate_Backup_Done_Success_Desktop= "Authorized_Generate_Backup_Done_Success_Desktop";
    public static String Authorized_Generate_Backup_Done_Success_Desktop_Trial= "Authorized_Generate_Backup_Done_Success_Desktop_Trial";
    public static String Backup_Preparation_Step_End  = "Backup_Preparation_Step_End";
    public static String Backup_Preparation_Step_Prepare= "Backup_Preparation_Step_Prepare";//迁移至挂载点
    // Generate_AttachmentDB_Done
    public static String Authorized_Start_Generate_Backup_Desktop  = "Authorized_Start_Generate_Backup_Desktop";
    /**
     * Prepare_Process has a _Trial twin, and so does Start_Generate_Backup_Desktop.
     */
    public static String Authorized_Generate_Backup_Prepare_Process  = "Authorized_Generate_Backup_Prepare_Process";//挂载点环节流程中断
    public static String Authorized_Start_Generate_Backup_Desktop_Trial  = "Authorized_Start_Generate_Backup_Desktop_Trial";
    public static String Authorized_Generate_Backup_Prepare_Process_Trial  = "Authorized_Generate_Backup_Prepare_Process_Trial";//挂载点环节流程中断
    public static String Click_Desktop = "Click_Desktop";
    public static String Desktop_Applet = "Desktop_Applet";
    public static String Desktop_Applet_Trial = "Desktop_Applet_Trial";

    //验证失败类型   Fail_SMS   Fail_Voice
    public static String Verify_Fail_Type_Fail_SMS="Fail_SMS";
    /**
     * The Verify_Fail_Type_ values drop the prefix and are just Fail_SMS and Fail_Voice.
     */
    public static String Verify_Fail_Type_Fail_Voice="Fail_Voice";
    //再次查看备份  Click_Reload
    public static String Click_Reload="Click_Reload";


    public static String Authorize_Judgment = "Authorize_Judgment";
    public static String Click_Authorize = "Click_Authorize";//用户点击授权时
    public static String Connect_Usb_Device_Request = "Connect_Usb_Device_Request";//用户已连接OTG，提示授权弹窗
    public static String Connect_Usb_Device_Permission_OK = "Connect_Usb_Device_Permission_OK";
    // 备份
    public static String Gmail_Email = "Gmail_Email";

    // 点击 Next 按钮埋点
    public static String Click_Next="Click_Next";
    // 帮助文档
    public  static String Click_FAQs = "Click_FAQs";
    // 数据获取 无备份情况下直接生成 或 有备份继续迁移点击 生成 按钮
    public  static String Click_Start_Backup_Desktop = "Click_Start_Backup_Desktop";
    /**
     * The Start and Back desktop-backup clicks each have a _Trial twin.
     */
    public  static String Click_Start_Backup_Desktop_Trial = "Click_Start_Backup_Desktop_Trial";
    public  static String Click_Back_Backup_Desktop = "Click_Back_Backup_Desktop";
    public  static String Click_Back_Backup_Desktop_Trial = "Click_Back_Backup_Desktop_Trial";

    public static String Click_MT_com= "Click_MT_com"; // 点击官网的链接
    public static String Device_Connect = "Device_Connect"; // 确认ISO或Android设备的点击量
    public static String Enter_Backup_Page_Trial= "Enter_Backup_Page_Trial"; // 点击后进入到备份界面
    public static String Enter_Backup_Page_Desktop= "Enter_Backup_Page_Desktop"; // 电脑端备份点击 桌面app进行电脑端备份操作的点击量
    public static String Enter_Backup_Page_Desktop_Trial= "Enter_Backup_Page_Desktop_Trial";

    /**
     * Click_Contact and Click_Survey are final, while Support_Email next to them is not.
     */
    public static final String Click_Contact = "Click_Contact";
    public static final String Click_Survey = "Click_Survey";
    public static String Support_Email = "Support_Email";
    /**
     * The Add_wa and Add_wb fields here carry a Personal_Center_ prefix in their values, so they
     * are separate strings from Add_wa_Purchase and Add_wb_Purchase.
     */
    public static String Personal_Center_Purchase = "Personal_Center_Purchase"; // 点击 abovebutton 的Buy Now和Active 按钮的点击量 btn_overbutton
    public static String Personal_Center_Add_wa = "Personal_Center_Add_wa"; // 点击 btn_overbutton 的 Add Whatsapp按钮的点击量
    public static String Personal_Center_Add_wb = "Personal_Center_Add_wb"; // 点击 btn_overbutton 的 Add Whatsapp Business按钮的点击量
    public static String Personal_Center_Purchase_Done = "Personal_Center_Purchase_Done";

    public static String Click_Next_Number = "Click_Next_Number"; // 非WSID用户点击Next按钮,验证结果(验证码错误，传输次数限制)
    public static String Click_Next_Login = "Click_Next_Login"; // 用WSID登陆手机传输点击次数
    public static String Backup_Done ="Backup_Done";//备份结果

    /**
     * Purchase_Result leads Success and Fail. Success adds a type field, and Fail adds a code and
     * a message field.
     */
    public static String Purchase_Fail = "Purchase_Fail";
    public static String Purchase_Result = "Purchase_Result";
    public static String Purchase_Success = "Purchase_Success";
    public static String Purchase_Fail_Code = "Purchase_Fail_Code";
    public static String Purchase_Success_Type = "Purchase_Success_Type";
    public static String Purchase_Fail_Msg = "Purchase_Fail_Msg";
    //建议和评分
    public static String Rate_Page = "Rate_Page";
    /**
     * The Rate_Problem_ values drop the prefix, so Speed_Slow, Transfer_Fail and the rest are
     * plain strings.
     */
    public static String Rate_Star = "Rate_Star";
    public static String Rate_Problem = "Rate_Problem";
    public static String Rate_Feedback = "Rate_Feedback";
    public static String Rate_Problem_Speed_Slow = "Speed_Slow";
    public static String Rate_Problem_Transfer_Fail = "Transfer_Fail";
    public static String Rate_Problem_Too_Ugly = "Too_Ugly";
    public static String Rate_Problem_Too_Expensive = "Too_Expensive";
    public static String Rate_Problem_No_Feature = "No_Feature";
    public static String Rate_Sumbit = "Rate_Sumbit";
    public static String Click_Feedback = "Click_Feedback";
    public static String Feedback_Page = "Feedback_Page";
    public static String Feedback_Submit = "Feedback_Submit";
    /**
     * Feedback_Result leads Feedback_Success and Feedback_Fail, and neither has detail fields.
     */
    public static String Feedback_Result = "Feedback_Result";
    public static String Feedback_Success = "Feedback_Success";
    public static String Feedback_Fail = "Feedback_Fail";
    //数据迁移
    public static String WhatsApp_Path = "WhatsApp_Path";
    public static String WhatsApp_Backup_Size = "WhatsApp_Backup_Size";
    public static String Mobile_Abs = "Mobile_Abs";
    public static String Click_Start= "Click_Start";
    public static String Click_Wutsappervip= "Click_Wutsappervip";
    public static String Click_Home_Start = "Click_Home_Start";//点击按钮次数（去迁移）
    public static String Click_Completed = "Click_Completed"; //确认完成点击次数
    public static String Click_Cancel= "Click_Cancel";
    /**
     * Click_Buy_Now and Click_Sign hold the same strings as the Confirm_Ppopup_Page_ click fields
     * declared earlier.
     */
    public static String Click_Buy_Now= "Click_Buy_Now";
    public static String Click_Sign= "Click_Sign";

    public static String Send_Voice= "Send_Voice";
    /**
     * The value is only If_Rebackup, and the Without_Two_Hour_Page_ part exists in the field name
     * alone.
     */
    public static String Without_Two_Hour_Page_If_Rebackup= "If_Rebackup";

    /**
     * Home_Page and Home_Action are the last fields, and like most fields in the class they can be
     * reassigned.
     */
    public static String Home_Page= "Home_Page";
    public static String Home_Action= "Home_Action";
}
