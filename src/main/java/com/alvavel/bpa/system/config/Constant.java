package com.alvavel.bpa.system.config;

import com.alvavel.bpa.commonutils.ContextHolder;

/**
 * 全局常量
 * <p>
 * Server paths are relative to the server address: callers append them to
 * MethodUtil.readWebUrl(context), which has no trailing "/". The office server answers on the same
 * paths.
 */
public class Constant {

    /** 调试模式: the verification code in the reply is filled in, and submitting without one is allowed */
    public static final boolean DEBUG = false;
    /** 密码加密: passwords are sent and stored in their Des3 form */
    public static final boolean ENCRYPT_PWD = true;
    /** 部门单选 */
    public static final boolean SINGLE_SELECTION_DEPT = true;
    /** 人员单选 */
    public static final boolean SINGLE_SELECTION_USER = false;

    /** 短信验证码倒计时(毫秒) */
    public static final long millisInFuture = 60000L;

    /** 底部菜单: the same values as MainXdbActivity's bottom tags */
    public static final int BOTTOM_APPLICATION = 2;
    public static final int BOTTOM_MY = 3;
    public static final int BOTTOM_XDD = 4;

    /** 选人选部门 (intent extra "choose_kind") */
    public static final int CHOOSE_DEPT = 1;
    public static final int CHOOSE_COLLEAGUE = 2;
    public static final int CHOOSE_RECENT_COLLEAGUE = 3;

    /** 表单操作 (intent extra "operation"): 新增 / 编辑 / 查看 */
    public static final int INSERT = 1;
    public static final int SAVE = 2;
    public static final int SEE = 3;

    /** 文件下载结果 (Handler message what) */
    public static final int DOWNLOAD_FILE_SUCESS = 0x101;
    public static final int DOWNLOAD_FILE_ERROR = 0x102;

    /** 授权类型 */
    public static final String TYPE_BIZ = "BIZ";
    public static final String TYPE_OEM = "OEM";

    /** 流程用户: the action's user is picked on the spot */
    public static final String PRE_TYPE_USER_SELECT = "$userSelect";

    /** 客户基础选项编码 (状态 / 分类 / 种类) */
    public static final String CUS_STATE = "khlb";
    public static final String CUS_KIND = "sales_customer_type";
    public static final String CUS_CATEGORY = "sales_customer_category";

    /** intent extra keys */
    public static final String WORK_KEY = "work_key";
    public static final String XDDUSER_KEY = "xdduser_key";

    /** 分享 (values are issued by the share platforms; none is configured) */
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    public static final String QQ_APP_KEY = "YOUR_QQ_APP_KEY";
    public static final String WEIXIN_APP_KEY = "YOUR_WEIXIN_APP_KEY";
    public static final String WEIXIN_APP_SECRET = "YOUR_WEIXIN_APP_SECRET";

    /** 安装包: appended to getExternalFilesDir(null) */
    public static final String APK_INFO = "/139cloudoa/download/yimioa.apk";
    /** 文件柜拍照目录 (absolute) */
    public static final String FILE_CASE_PATH = ContextHolder.getContext().getExternalFilesDir(null)
            + "/139cloudoa/upload/filecase";
    /** 头像拍照目录 (absolute) */
    public static final String photospath = ContextHolder.getContext().getExternalFilesDir(null)
            + "/139cloudoa/upload/photos";

    /* ---------------- 登录注册 ---------------- */
    public static final String PASS_AND_LOGIN = "/public/android/login/passAndLogin";
    public static final String CHECK_REGIST_STATUS = "/public/android/register/checkRegistStatus";
    public static final String GET_VERIFICODE = "/public/android/register/getVerifiCode";
    public static final String CHECK_VERIFICODE = "/public/android/register/checkVerifiCode";
    public static final String FORGET_PWD = "/public/android/register/forgetPwd";
    public static final String CHANGEMOBILE = "/public/android/register/changeMobile";
    public static final String EXAMINE_REGISTER_STATUS = "/public/android/register/examineRegisterStatus";
    public static final String SET_CLIENT_AND_TOKEN = "/public/android/login/setClientAndToken";
    public static final String CLEAR_TOKEN = "/public/android/login/clearToken";
    public static final String LISCENSE_BY_TYPE = "/public/android/system/liscenseByType";
    public static final String SKIN_DETAIL = "/public/android/skins/skinsDetail?";

    /* ---------------- 个人信息 ---------------- */
    public static final String GET_PERSON_INFO = "/public/android/myinfo/getPersonInfo";
    public static final String MODIFY_PERSON_INFOR = "/public/android/myinfo/modifyPersonInfo";
    public static final String UPLOAD_HEAD_IMAGE = "/public/android/myinfo/uploadHeadImage";
    public static final String RESET_PWD = "/public/android/myinfo/resetPwd";

    /* ---------------- 首页 ---------------- */
    public static final String APPROAVAL_INFO_LIST = "/public/android/xdd/approvalInfoList";
    public static final String GET_MOBILE_ICON = "/public/android/module/getMobileIcon";
    public static final String GET_APP_ICON_START = "/public/android/module/getAppIconStart";
    public static final String GET_START_FLOW_ICON = "/public/android/flow/getlist?";

    /* ---------------- 通讯录 / 选人 ---------------- */
    public static final String ADDRESS_LIST = "/public/android/address/getlist?";
    public static final String GET_ALL_DEPT = "/public/android/users/getAllDept";
    public static final String GET_ALL_PERSON = "/public/android/users/getAllPerson";
    public static final String GET_RECENTLY_PERSON = "/public/android/users/getRecentlyPerson";

    /* ---------------- 文件柜 ---------------- */
    public static final String FILECASE_LIST = "/public/android/filecase/getlist";

    /* ---------------- 内部邮件 ---------------- */
    public static final String MAIL_LIST_INBOX_DUSBIN = "/public/android/messages/getsysorinnerinbox?";
    public static final String MAIL_OUTBOX_LIST = "/public/android/messages/getoutbox?";
    public static final String MAIL_DELETE = "/public/android/messages/delete?";
    public static final String MAIL_DETAIL = "/public/android/messages/getdetail?";
    public static final String MAIL_SNED = "/public/android/messages/send?";
    public static final String MAIL_TRANSMIT = "/public/android/messages/transmit?";

    /* ---------------- 通知公告 ---------------- */
    public static final String NOTICE_LIST = "/public/android/notice/getlist?";
    public static final String NOTICE_DELETE = "/public/android/notice/delete?";
    public static final String NOTICE_DETAIL = "/public/android/notice/getdetail?";

    /* ---------------- 工作日志 ---------------- */
    public static final String WORK_INSERT = "/public/android/mywork/add?";
    public static final String WORK_EDIT = "/public/android/mywork/edit?";
    public static final String WORK_DELETE = "/public/android/mywork/delete?";

    /* ---------------- 日程 ---------------- */
    public static final String TASK_LIST = "/public/android/plan/getdetail?";
}
