/*
 * Handles signing in and out against the OA server and the push service. getLoginInfo parses a
 * login response and, on success, caches the session key, enterprise number, credentials, licence
 * kind and photo limits through SharedPreferencesUtil. If the user accepts push, it then calls
 * registerXGPush, whose success callback sends this device's push token to the server through
 * setClientAndToken. On sign-out, unRegisterXGPush goes on to clearClientAndToken whether or not
 * unregistering succeeds, and that call can close the app once its request finishes.
 * LiscenseByType refreshes the cached licence flag on its own, and each of the three network calls
 * shows a toast when the request fails.
 */
package com.alvavel.oaclient.action;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.SharedPreferencesUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.reglogin.SplashActivity;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.base.MyApplication;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 【登入系统】操作
 */
public class LoginAction {

    /**
     * Used for preferences, resources, toasts and push calls, and on exit it is removed from the
     * application's activity list; the asynchronous callbacks use it after their requests return.
     */
    private Context context;
    /**
     * Built in the constructor from the same context and shared by every method that reads or
     * writes cached login state.
     */
    private SharedPreferencesUtil spUtil;
    private ApplicationAction applicationAction;

    public LoginAction(Context context) {
        super();
        this.context = context;
        spUtil = new SharedPreferencesUtil(this.context);
    }

    /**
     * 【注册信鸽推送】
     *
     * @param account【用户名】
     */
    public void registerXGPush(final String account) {
        XGPushConfig.setHuaweiDebug(false);
        XGPushConfig.enableDebug(context, true);
        XGPushConfig.setMiPushAppId(context, "YOUR_MIPUSH_APP_ID");
        XGPushConfig.setMiPushAppKey(context, "YOUR_MIPUSH_APP_KEY");
        // Registration is asynchronous, and only onSuccess goes on to report the token to the
        // server; onFail just shows and logs the error code and message.
        XGPushManager.registerPush(context, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                ToastUtil.showShortMessage(context, "信鸽推送注册成功");
                // account is final so this callback can forward it as the name field of the token
                // request.
                setClientAndToken(account);
                MyLogger.getLog(LoginAction.class.getName()).d("信鸽推送注册成功，设备token为：" + data);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                ToastUtil.showShortMessage(context, "注册失败，错误码：" + errCode + ",错误信息：" + msg);
                MyLogger.getLog(LoginAction.class.getName()).e("XGPushManager.registerPush 注册失败，错误码：" + errCode + ",错误信息：" + msg);
            }
        });

    }

    /**
     * 【推送注册】
     *
     * @param account 【用户名】
     */
    public void setClientAndToken(String account) {
        // Posts the account name, a fixed client value of 1, and the push token XGPushConfig holds
        // for this context.
        RequestParams params = new RequestParams();
        params.put("name", account);
        params.put("client", "1");
        params.put("token", XGPushConfig.getToken(context));
        HttpUtil.post(MethodUtil.readWebUrl(context) + Constant.SET_CLIENT_AND_TOKEN, params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String content) {
                        try {
                            JSONObject jsonObject = new JSONObject(content);
                            int res = jsonObject.getInt("res");
                            if (res == 0) {
                                JSONObject result = jsonObject.getJSONObject("result");
                                result.getInt("returnCode");
                            }
                        } catch (JSONException e) {
                            // A malformed reply is only logged, under the SplashActivity tag, and
                            // the user sees nothing.
                            MyLogger.getLog(SplashActivity.class.getName()).e(e.getMessage());
                        }
                        super.onSuccess(content);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // Only failed requests reach here, and they show the generic
                        // request-failure toast.
                        ToastUtil.showShortMessage(context, context.getResources().getString(R.string.request_failure));
                        super.onFailure(error);
                    }
                });
    }

    /**
     * Returns the server's returnCode, where 0 means the cache was updated, or -1 when res is
     * non-zero or parsing fails before the code is read. A parse error after that point, such as a
     * missing skey, is logged and the code already read is still returned. Either kind of
     * rejection from the server shows its msg in a toast.
     */
    public int getLoginInfo(String content, String password, String account) {
        int returnCode = -1;
        JSONObject result;
        try {
            JSONObject jsonObject = new JSONObject(content);
            int res = jsonObject.getInt("res");
            String msg = jsonObject.getString("msg");
            if (res == 0) {
                result = jsonObject.getJSONObject("result");
                returnCode = result.getInt("returnCode");
                if (returnCode == 0) {
                    //字段不为空的才作缓存
                    if (!result.isNull("liscenseType")) {
                        //【是否有权使用系统】，企业版本或行业版本，计价版本
                        String liscenseType = StrUtil.getNullStr(result.getString("liscenseType"));
                        // A BIZ or OEM licence type marks the account as charged and any other
                        // non-null value clears the flag; a null field leaves the earlier cached
                        // value as it was.
                        if (liscenseType.equals(Constant.TYPE_BIZ) || liscenseType.equals(Constant.TYPE_OEM)) {
                            spUtil.setIsChargeLiscense(true);
                        } else {
                            spUtil.setIsChargeLiscense(false);
                        }
                    }
                    //【登录成功】
                    String skey = result.getString("skey");
                    String enterpriseNum = result.getString("enterpriseNum");
                    //【是否绑定手机】
                    if (!result.isNull("hasMobile")) {
                        int hasMobile = result.getInt("hasMobile");
                    }
                    //【用于界面显示】
                    spUtil.setEnterpriseNum(enterpriseNum);
                    //【用于网络访问】
                    spUtil.setSkey(skey);
                    // The password and account are the caller's own arguments, not fields of the
                    // response, and they are cached only after the server returns code 0.
                    spUtil.setPwd(password);
                    spUtil.setAccount(account);
                    //----------------图片像素限制-------------
                    if (result.has("photoMaxSize")) {
                        // photoQuality is read without its own has check, so the two photo
                        // settings are handled as a pair, and a JSONException here skips every
                        // later step.
                        int photoMaxSize = result.getInt("photoMaxSize");
                        //【压缩后的大小】
                        spUtil.setPhotoMaxSize(photoMaxSize);
                        //【压缩质量】
                        int photoQuality = result.getInt("photoQuality");
                        spUtil.setPhotoQuality(photoQuality);
                    }
                    //----------信鸽推送注册--------------
                    if (spUtil.getIsAcceptPush()) {
                        registerXGPush(account);
                    }
                    // Set last, so the first-login flag is cleared only after each earlier caching
                    // step has run without a JSON error.
                    spUtil.setIsFirstLogin(false);
                } else {
                    ToastUtil.showShortMessage(context, msg);
                }
            } else {
                ToastUtil.showShortMessage(context, msg);
            }

        } catch (JSONException e) {
            MyLogger.getLog(LoginAction.class.getName()).e(e.getMessage());
        }
        return returnCode;
    }

    /**
     * Both callbacks continue to clearClientAndToken, so the token is cleared on the server, and
     * with isExitSys the app exits, even when push unregistration fails.
     */
    public void unRegisterXGPush(final boolean isExitSys) {
        XGPushManager.unregisterPush(context, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                clearClientAndToken(isExitSys);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                clearClientAndToken(isExitSys);
            }
        });
    }

    /**
     * Posts with no parameters and, only when res is 0 and returnCode equals
     * BaseActivity.RETURNCODE_SUCCESS, sets the charged-licence flag from the data field by the
     * same BIZ or OEM rule that getLoginInfo uses.
     */
    public void LiscenseByType() {
        RequestParams params = new RequestParams();
        HttpUtil.post(MethodUtil.readWebUrl(context) + Constant.LISCENSE_BY_TYPE, params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String content) {
                        try {
                            JSONObject jsonObject = new JSONObject(content);
                            int res = jsonObject.getInt("res");
                            if (res == 0) {
                                JSONObject result = jsonObject.getJSONObject("result");
                                int returnCode = result.getInt("returnCode");
                                if (returnCode == BaseActivity.RETURNCODE_SUCCESS) {
                                    String data = StrUtil.getNullStr(result.getString("data"));
                                    if (data.equals(Constant.TYPE_BIZ) || data.equals(Constant.TYPE_OEM)) {
                                        spUtil.setIsChargeLiscense(true);
                                    } else {
                                        spUtil.setIsChargeLiscense(false);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            MyLogger.getLog(SplashActivity.class.getName()).e(e.getMessage());
                        }
                        super.onSuccess(content);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        ToastUtil.showShortMessage(context, context.getResources().getString(R.string.request_failure));
                        super.onFailure(error);
                    }
                });
    }

    /**
     * Sends only the push token that XGPushConfig returns at call time; a malformed reply is
     * logged and a failed request shows a toast.
     */
    public void clearClientAndToken(final boolean isExitSys) {
        RequestParams params = new RequestParams();
        params.put("token", XGPushConfig.getToken(context));
        HttpUtil.post(MethodUtil.readWebUrl(context) + Constant.CLEAR_TOKEN, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    int res = jsonObject.getInt("res");
                    if (res == 0) {
                        JSONObject result = jsonObject.getJSONObject("result");
                        result.getInt("returnCode");
                    }
                } catch (JSONException e) {
                    MyLogger.getLog(SplashActivity.class.getName()).e(e.getMessage());
                }
                super.onSuccess(content);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // The exit runs in onFinish, which follows both success and failure, so the app
                // closes even when the server cannot be reached; the current context is removed
                // from the application's activity list before exit() is called.
                if (isExitSys) {
                    //【从activity列表中移除当前页面】
                    MyApplication.getInstance().mList.remove(context);
                    //【关闭应用】
                    MyApplication.getInstance().exit();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                ToastUtil.showShortMessage(context, context.getResources().getString(R.string.request_failure));
                super.onFailure(error);
            }
        });
    }

}
