/*
 * Turns taps on home-screen items into screen launches, loads module icon lists from the office
 * server into MyApplication, and fetches and opens a share panel. The navigation methods build
 * Intents from ApprovalNews or IconModule fields and usually finish the hosting Activity, so the
 * Context given to the constructor must be an Activity. The two loaders post the stored skey and,
 * when the reply code is -2, refresh the skey and call themselves again. Sharing is two steps:
 * getShareContent fetches a ShareContent and hands it to the constructor's Handler as message what
 * 0 under key "share"; shareContent then configures mController and opens the panel.
 */
package com.alvavel.oaclient.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.MobileUtil;
import com.alvavel.bpa.commonutils.others.SharedPreferencesUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.crm.CusRealManagerActivity;
import com.alvavel.oaclient.activity.file.FileCaseActivity;
import com.alvavel.oaclient.activity.flow.FlowWebviewActivity;
import com.alvavel.oaclient.activity.location.LocationListActivity;
import com.alvavel.oaclient.activity.message.MailActivity;
import com.alvavel.oaclient.activity.message.MailSysActivity;
import com.alvavel.oaclient.activity.module.LinkWebviewActivity;
import com.alvavel.oaclient.activity.module.ModuleWebviewActivity;
import com.alvavel.oaclient.activity.netdisk.NetDiskListActivity;
import com.alvavel.oaclient.activity.notice.NoticeDetailActivity;
import com.alvavel.oaclient.activity.notice.NoticeListActivity;
import com.alvavel.oaclient.activity.project_task.ProjectActivity;
import com.alvavel.oaclient.activity.project_task.TaskActivity;
import com.alvavel.oaclient.activity.qrcode.MipcaActivityCapture;
import com.alvavel.oaclient.activity.reglogin.RegisterApprovalActivity;
import com.alvavel.oaclient.activity.schedule.ScheduleActivity;
import com.alvavel.oaclient.activity.score.MyScoreActivity;
import com.alvavel.oaclient.activity.team.AddressListActivity;
import com.alvavel.oaclient.activity.work.NotesActivity;
import com.alvavel.oaclient.activity.work.OrgSupActivity;
import com.alvavel.oaclient.base.MyApplication;
import com.alvavel.oaclient.bean.ApprovalNews;
import com.alvavel.oaclient.bean.IconModule;
import com.alvavel.oaclient.bean.ShareContent;
import com.alvavel.oaclient.fragment.ChooseColleagueFragment;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ApplicationAction {
    /**
     * Module ids compared with IconModule.getmId() in the last branch of mouldeIconClick; an id
     * outside 1 to 16 falls to the default case, which opens the module's link.
     */
    private final static int OA_NOTICE = 1;// 内部公告
    private final static int OA_FLOW = 2;// 流程
    private final static int OA_DAYILY = 3;//日志
    private final static int OA_TEAM = 4;// 同道
    private final static int OA_CRM = 5;// 客户管理
    private final static int OA_INNER_MSG = 6;// 内部通信
    private final static int OA_SYSTEM_MSG = 7;// 系统消息
    private final static int OA_NETDISK = 8;// 企业网盘
    private final static int OA_SCHEDULE = 9;// 日程安排
    private final static int OA_FILECASE = 10;//电子档
    private final static int OA_LOACTION = 11;//移动定位
    private final static int OA_LEADER_WORK = 12;//领导工作
    private final static int OA_PROJECT = 13;//项目管理
    private final static int OA_TASK = 14;//任务
    private final static int OA_MY_SCORE = 15;//我的积分
    private final static int OA_SIGN_UP = 16;//巡检签到

    /**
     * These values equal the literal cases 1, 2 and 3 that xddListItemClick switches on: flow,
     * notice and registration approval.
     */
    private  final  static int TYPE_FLOW = 1;
    private  final  static int TYPE_NOTICE = 2;
    private  final  static int TYPE_CHECK = 3;


    /**
     * Cast to Activity for finish, startActivityForResult, the QQ handlers and openShare, so an
     * application Context would throw ClassCastException on those paths.
     */
    private Context mContext;
    private SharedPreferencesUtil spUtil;
    private MobileUtil mobileUtils;
    /**
     * Receives the ShareContent message from getShareContent; its Looper decides on which thread
     * that message is handled.
     */
    private Handler handler;
    //二维码
    public static final int SCANNIN_GREQUEST_CODE = 1000;

    /**
     * Only stores the context and handler and builds the two helpers; no request is sent until one
     * of the public methods is called.
     */
    public ApplicationAction(Context context, Handler handler) {
        this.mContext = context;
        this.handler = handler;
        spUtil = new SharedPreferencesUtil(context);
        mobileUtils = new MobileUtil(context);
    }

    /**
     * Each known type starts its screen and then finishes the current Activity; any other type
     * does nothing.
     */
    public void xddListItemClick(ApprovalNews approvalNews) {
        String id = approvalNews.getId();
        int type = approvalNews.getType();
        switch (type){
            case 1:
                // Passes the news id as "myActionId" and flowType 4, the same flowType the type-2
                // module branch of mouldeIconClick uses.
                Intent intent1 = new Intent(mContext, FlowWebviewActivity.class);
                intent1.putExtra("flowType", 4);
                intent1.putExtra("myActionId", approvalNews.getId());
                mContext.startActivity(intent1);
                ((Activity) mContext).finish();
                break;
            case 2:
                Intent intent = new Intent(mContext, NoticeDetailActivity.class);
                // The id must be numeric: Long.parseLong throws NumberFormatException otherwise,
                // and nothing here catches it.
                intent.putExtra("id", Long.parseLong(id));
                mContext.startActivity(intent);
                ((Activity) mContext).finish();
                break;
            case 3:
                Intent intent2 =new Intent(mContext, RegisterApprovalActivity.class);
                // The news id is passed as the applicant's userName; getNullStr is applied to each
                // value before it is put in the Intent.
                intent2.putExtra("realName", StrUtil.getNullStr(approvalNews.getRealName()));
                intent2.putExtra("mobile", StrUtil.getNullStr(approvalNews.getMobile()));
                intent2.putExtra("userName", StrUtil.getNullStr(id));
                mContext.startActivity(intent2);
                ((Activity) mContext).finish();
                break;
            default:
                break;

        }
    }

    /**
     * 模块点击事件
     *
     * @param iconModule
     */
    public void mouldeIconClick(IconModule iconModule) {
        // Checked first and null-safe, so a "qrcode" item opens the scanner whatever its type or
        // mId; the result comes back to the hosting Activity's onActivityResult with
        // SCANNIN_GREQUEST_CODE.
        if(iconModule.getCode()!=null&&iconModule.getCode().equals("qrcode")){
            Intent intent = new Intent(mContext, MipcaActivityCapture.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ((Activity)mContext).startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
            return;
        }
        int mid = iconModule.getmId();
        // Types are tried in the order 3, 2, 4; only items of another type reach the mId switch,
        // and none of these three branches finishes the current Activity.
        if(iconModule.getType()==3){//普通模块 表单模块
            String moduleCode = iconModule.getCode();
            Intent intent = new Intent(mContext, ModuleWebviewActivity.class);
            intent.putExtra("moduleCode", moduleCode);
            intent.putExtra("titleName", iconModule.getmName());
            intent.putExtra("isAdd", iconModule.getIsAdd());
            mContext.startActivity(intent);
        }else if(iconModule.getType()==2){ //流程
            Intent intent = new Intent(mContext, FlowWebviewActivity.class);
            intent.putExtra("flowType", 4);
            // getCode() must be non-null for type 2 items, since equals is called on it directly;
            // code "at" gives type 1 and every other code gives type 2.
            if(iconModule.getCode().equals("at")){
                intent.putExtra("type", 1);
            }else{
                intent.putExtra("type", 2);
            }
            intent.putExtra("code", iconModule.getCode());

            mContext.startActivity(intent);
        } else if(iconModule.getType()==4){
            // For type 4 the code field carries the link itself, unlike the default mId case,
            // which reads getLink().
            String link = iconModule.getCode();
            Intent i = new Intent(mContext, LinkWebviewActivity.class);
            i.putExtra("link", link);
            mContext.startActivity(i);
        }else{
            // The OA_FLOW case and the default case leave the current Activity open; every other
            // case finishes it after starting the new screen.
            switch (mid) {
                case OA_NOTICE:
                    Intent intent = new Intent(mContext, NoticeListActivity.class);
                    mContext.startActivity(intent);
                    ((Activity) mContext).finish();
                    break;
                case OA_FLOW:
                    // flowType 6 here, against 4 for flow items opened from news or type-2
                    // modules.
                    Intent intent2 = new Intent(mContext, FlowWebviewActivity.class);
                    intent2.putExtra("flowType", 6);
                    mContext.startActivity(intent2);
                    break;
                case OA_DAYILY:
                    Intent intent3 = new Intent(mContext, NotesActivity.class);
                    mContext.startActivity(intent3);
                    ((Activity) mContext).finish();
                    break;
                case OA_TEAM:
                    Intent intent4 = new Intent(mContext, AddressListActivity.class);
                    mContext.startActivity(intent4);
                    ((Activity) mContext).finish();
                    break;
                case OA_CRM:
                    Intent intent5 = new Intent(mContext, CusRealManagerActivity.class);
                    mContext.startActivity(intent5);
                    ((Activity) mContext).finish();
                    break;
                case OA_INNER_MSG://用户之间的邮件
                    Intent intent6 = new Intent(mContext, MailActivity.class);
                    mContext.startActivity(intent6);
                    ((Activity) mContext).finish();
                    break;
                case OA_SYSTEM_MSG:
                    Intent intent7 = new Intent(mContext, MailSysActivity.class);
                    mContext.startActivity(intent7);
                    ((Activity) mContext).finish();
                    break;
                case OA_NETDISK:
                    Intent intent8 = new Intent(mContext, NetDiskListActivity.class);
                    mContext.startActivity(intent8);
                    ((Activity) mContext).finish();
                    break;
                case OA_SCHEDULE:
                    Intent intent9 = new Intent(mContext, ScheduleActivity.class);
                    mContext.startActivity(intent9);
                    ((Activity) mContext).finish();
                    break;
                case OA_FILECASE:
                    Intent intent10 = new Intent(mContext, FileCaseActivity.class);
                    mContext.startActivity(intent10);
                    ((Activity) mContext).finish();
                    break;
                case OA_LOACTION:
                    Intent intent13 = new Intent(mContext, LocationListActivity.class);
                    // OA_LOACTION and OA_SIGN_UP open the same list screen and differ only by
                    // flag, 0 here and 1 for sign-up; for example mId 16 starts
                    // LocationListActivity with flag 1.
                    intent13.putExtra("flag",0);
                    mContext.startActivity(intent13);
                    ((Activity) mContext).finish();
                    break;
                case OA_LEADER_WORK:
                    Intent intent14 = new Intent(mContext, OrgSupActivity.class);
                    mContext.startActivity(intent14);
                    ((Activity) mContext).finish();
                    break;
                case OA_PROJECT:// 项目管理
                    Intent intent15 = new Intent(mContext, ProjectActivity.class);
                    mContext.startActivity(intent15);
                    ((Activity) mContext).finish();
                    break;
                case OA_TASK:
                    Intent intent16 = new Intent(mContext, TaskActivity.class);
                    mContext.startActivity(intent16);
                    ((Activity) mContext).finish();
                    break;
                case OA_MY_SCORE:// 我的积分
                    Intent mintent3 = new Intent(mContext, MyScoreActivity.class);
                    mContext.startActivity(mintent3);
                    ((Activity) mContext).finish();
                    break;
                case OA_SIGN_UP:// 巡检签到
                    Intent intent17 = new Intent(mContext, LocationListActivity.class);
                    intent17.putExtra("flag",1);
                    mContext.startActivity(intent17);
                    ((Activity) mContext).finish();
                    break;
                // 用于跳转自定义模块
                default:
                    // Any mId without a case, such as 99, opens the module's own link with its
                    // name as the title.
                    Intent intent12 = new Intent(mContext, LinkWebviewActivity.class);
                    intent12.putExtra("titleName", iconModule.getmName());
                    intent12.putExtra("link", iconModule.getLink());
                    mContext.startActivity(intent12);
                    break;
            }
        }
    }

    /**
     * Posts the skey and fetches the module icon list. On res 0 the grid flag is stored and
     * MyApplication.applicationModule is replaced. On res -2 the skey is refreshed and, when a new
     * one was had, the fetch is issued again.
     */
    public void initApplicationData() {
        // The request is asynchronous; MyApplication.applicationModule changes only later, inside
        // onSuccess, so a caller must not read it right after this returns.
        RequestParams params = new RequestParams();
        params.put("skey", MethodUtil.readSkey(mContext));
        HttpUtil.post(MethodUtil.readWebUrl(mContext)+ Constant.GET_MOBILE_ICON, params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        try {
                            if (jsonObject != null) {
                                if (!jsonObject.isNull("res")) {
                                    int res = jsonObject.getInt("res");
                                    if (res == 0) {
                                        boolean isGrid = false;
                                        // When the reply has no "isGrid" key the value stays
                                        // false; the server's own comment marks false as list
                                        // layout.
                                        if(jsonObject.has("isGrid")){
                                            isGrid = jsonObject.getBoolean("isGrid"); //如果不为true 则是list布局
                                        }
                                        JSONObject result = jsonObject.getJSONObject("result");
                                        Type listType = new TypeToken<List<IconModule>>() {}.getType();
                                        Gson gson = new Gson();
                                        ArrayList<IconModule> icons = gson.fromJson(result.getJSONArray(
                                                "datas").toString(), listType);
                                        // A null parse result becomes an empty list, so the clear
                                        // and addAll below leave applicationModule empty instead
                                        // of throwing.
                                        if (icons==null) {
                                            icons=new ArrayList<IconModule>();
                                        }
                                        // The grid flag is set before the list is replaced, and
                                        // the list object itself is kept and refilled rather than
                                        // swapped, so holders of applicationModule see the new
                                        // items.
                                        MyApplication.getInstance().setGrid(isGrid);
                                        MyApplication.getInstance().applicationModule.clear();
                                        MyApplication.getInstance().applicationModule.addAll(icons);
                                    }else if(res==-2){
                                        // Each -2 reply whose skey refresh returns true issues a
                                        // fresh request; any res other than 0 and -2 is ignored
                                        // silently.
                                        if (MethodUtil.getSkeyFromService(mContext)) {
                                            initApplicationData();
                                        }
                                    }
                                }
                            } else {
                                // Only the null-body case shows a toast; parse errors are caught
                                // below and only logged.
                                ToastUtil.showShortMessage(mContext, mContext.getResources().getString(R.string.request_failure));
                            }
                        } catch (Exception e) {
                            MyLogger.getLogger(ChooseColleagueFragment.class.getName()).e(e + "--" + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {

                    }
                });
    }

    //获取我添加的模块
    public void initAddData(){
        RequestParams params = new RequestParams();
        params.put("skey", MethodUtil.readSkey(mContext));
        HttpUtil.post(MethodUtil.readWebUrl(mContext)+ Constant.GET_APP_ICON_START, params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        try {
                            if (jsonObject != null) {
                                if (!jsonObject.isNull("res")) {
                                    int res = jsonObject.getInt("res");
                                    if (res == 0) {
                                        JSONObject result = jsonObject.getJSONObject("result");
                                        Type listType = new TypeToken<List<IconModule>>() {}.getType();
                                        Gson gson = new Gson();
                                        // Unlike initApplicationData there is no null guard: a
                                        // null list makes addAll throw after clear, the catch logs
                                        // it, and addModule is left empty.
                                        List<IconModule> iconModules = gson.fromJson(result.getJSONArray(
                                                "datas").toString(), listType);
                                        MyApplication.getInstance().addModule.clear();
                                        MyApplication.getInstance().addModule.addAll(iconModules);
                                    }else if(res==-2){
                                        if (MethodUtil.getSkeyFromService(mContext)) {
                                            initAddData();
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            MyLogger.getLogger(ChooseColleagueFragment.class.getName()).e(e + "--" + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {

                    }
                });

    }

    /**
     * One service instance per ApplicationAction, configured by configPlatforms and
     * setShareContent before shareContent opens the panel.
     */
    private final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
    //第三方平台的配置
    private void configPlatforms(ShareContent shareContent) {
        // 添加新浪微博sso授权
        mController.getConfig().setSsoHandler(new SinaSsoHandler());
        // 添加QQ,QZone平台
        addQQQZonePlatform(shareContent);
        // 添加微信、微信朋友圈平台
        addWXPlatform();

    }

    // 添加QQ,QZone平台
    private void addQQQZonePlatform(ShareContent shareContent) {
        // Only the QQ handler gets the share URL as its target; the QZone handler receives its
        // target URL through QZoneShareContent in setShareContent.
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler((Activity)mContext, Constant.QQ_APP_ID, Constant.QQ_APP_KEY);
        qqSsoHandler.setTargetUrl(shareContent.getUrl());
        qqSsoHandler.addToSocialSDK();
        QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler((Activity)mContext,Constant.QQ_APP_ID,Constant.QQ_APP_KEY);
        qZoneSsoHandler.addToSocialSDK();
    }

    //添加微信 微信朋友圈的平台
    private void addWXPlatform() {
        // 添加微信平台
        UMWXHandler wxHandler = new UMWXHandler(mContext, Constant.WEIXIN_APP_KEY, Constant.WEIXIN_APP_SECRET);
        wxHandler.addToSocialSDK();
        // 添加微信朋友圈
        UMWXHandler wxCircleHandler = new UMWXHandler(mContext, Constant.WEIXIN_APP_KEY, Constant.WEIXIN_APP_SECRET);
        // Two UMWXHandler instances with the same key and secret; setToCircle(true) makes this
        // second one the friends-circle target, the first stays the chat target.
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();
    }

    /**
     * description：设置分享内容
     */
    private void setShareContent(ShareContent shareContent) {

        // 添加新浪微博sso授权
        mController.getConfig().setSsoHandler(new SinaSsoHandler());
        // 添加QZone平台
        QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler((Activity) mContext,Constant.QQ_APP_ID,Constant.QQ_APP_KEY);
        qZoneSsoHandler.addToSocialSDK();
        // Sets the general text first; the platform-specific media set below carry title, link and
        // image for each platform.
        mController.setShareContent(shareContent.getContent());
        //微信 根据不同的平台设置不同的分享内容
        String imgUrl = StrUtil.getNullStr(shareContent.getImgUrl());
        UMImage image ;
        // When getNullStr gives an empty string the bundled oa_logo drawable is decoded and used;
        // otherwise the URL is handed to UMImage, and the one image object is shared by all five
        // media.
        if(imgUrl.equals("")){
            image = new UMImage(mContext,
                    BitmapFactory.decodeResource(mContext.getResources(), R.drawable.oa_logo));
        }else{
            image = new UMImage(mContext,imgUrl);
        }

        WeiXinShareContent weixinContent = new WeiXinShareContent();
        weixinContent.setShareContent(shareContent.getContent());
        weixinContent.setTitle(shareContent.getTitle());
        weixinContent.setTargetUrl(shareContent.getUrl());
        weixinContent.setShareImage(image);
        // Each platform gets its own media object with the same content, title, URL and image.
        mController.setShareMedia(weixinContent);

        //微信朋友圈
        CircleShareContent circleMedia = new CircleShareContent();
        circleMedia.setShareContent(shareContent.getContent());
        circleMedia.setTitle(shareContent.getTitle());
        circleMedia.setTargetUrl(shareContent.getUrl());
        circleMedia.setShareImage(image);
        mController.setShareMedia(circleMedia);

        // qzone 根据不同的平台设置不同的分享内容
        QZoneShareContent qzone = new QZoneShareContent();
        qzone.setShareContent(shareContent.getContent());
        qzone.setTargetUrl(shareContent.getUrl());
        qzone.setTitle(shareContent.getTitle());
        qzone.setShareImage(image);
        mController.setShareMedia(qzone);

        // qq 根据不同的平台设置不同的分享内容
        QQShareContent qq = new QQShareContent();
        qq.setShareContent(shareContent.getContent());
        qq.setTitle(shareContent.getTitle());
        qq.setTargetUrl(shareContent.getUrl());
        qq.setShareImage(image);
        mController.setShareMedia(qq);

        //新浪微博
        SinaShareContent sinaShareContent = new SinaShareContent();
        sinaShareContent.setShareContent(shareContent.getContent());
        sinaShareContent.setTitle(shareContent.getTitle());
        sinaShareContent.setTargetUrl(shareContent.getUrl());
        sinaShareContent.setShareImage(image);
        mController.setShareMedia(sinaShareContent);

    }

    /**
     * The order matters: handlers are registered and content set on mController before the panel
     * is opened, so the panel uses this ShareContent.
     */
    public void shareContent(ShareContent shareContent){
        //调用第三方平台配置的方法
        configPlatforms(shareContent);
        //设置分享内容
        setShareContent(shareContent);
        // 设置分享面板上为微信好友, 朋友圈, qq, qzone分享
        mController.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE);
        // Only the four media set just above are panel platforms, although setShareContent also
        // prepares SinaShareContent.
        mController.openShare((Activity)mContext, false);
    }

    /**
     * Posts skey, enterprise number and device id to the share server; the result reaches the
     * caller only through the Handler, and nothing is shared here.
     */
    public void getShareContent(){
        RequestParams params = new RequestParams();
        params.put("skey", MethodUtil.readSkey(mContext));
        params.put("enterpriseNum", spUtil.getEnterpriseNum());
        params.put("deviceId", mobileUtils.getDeviceId());
       // The share server's address is the setting "shareUrl" (not the office server's address).
       HttpUtil.post((String) spUtil.getParams("shareUrl", "https://share.example/httpClientServer/httpclient_server_get_share_content.jsp"), params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        try{
                            if (jsonObject != null) {
                                if (!jsonObject.isNull("res")) {
                                    int res = jsonObject.getInt("res");
                                    if (res == 0) {
                                        JSONObject result = jsonObject.getJSONObject("result");
                                        Gson gson = new Gson();
                                        // Two codes must both be 0: res on the outer reply and
                                        // returnCode in result; a non-zero returnCode sends no
                                        // message and shows nothing.
                                        if(result.getInt("returnCode")==0){
                                            ShareContent shareContent = gson.fromJson(result.getJSONObject("data").toString(),ShareContent.class);
                                            Message message = new Message();
                                            Bundle bundle = new Bundle();
                                            bundle.putSerializable("share", shareContent);
                                            message.setData(bundle);
                                            // The Handler should check what == 0 and read the
                                            // ShareContent from the data Bundle under "share".
                                            message.what=0;
                                            handler.sendMessage(message);
                                        }

                                    } else {
                                        // Shown for any non-zero res, including -2; this method
                                        // does not refresh the skey or retry.
                                        Toast.makeText(mContext,"服务器忙,请求失败",Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }else{
                                Toast.makeText(mContext,"服务器请求失败 ，请重新请求！",Toast.LENGTH_LONG).show();
                            }
                        }catch(Exception e){
                            Log.e("hck",e.toString());
                        }

                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // Network failure shows the same long toast as a null reply body.
                        Toast.makeText(mContext,"服务器请求失败 ，请重新请求！",Toast.LENGTH_LONG).show();
                    }
                });
    }
}
