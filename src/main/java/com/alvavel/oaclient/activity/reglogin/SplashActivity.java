/*
 * Decides where the app goes after launch from the flags and credentials that initView reads
 * through SharedPreferencesUtil. Each decision either queues a delayed message to mHandler or
 * makes a network call. toRegistStatus checks a phone number's registration status, and toLogin
 * posts the stored credentials; both queue their message from the response callbacks. mHandler
 * turns each message into one goXxx call, which starts a screen and finishes the splash. onDestroy
 * drops any message still pending, so no screen opens after the splash is gone.
 */
package com.alvavel.oaclient.activity.reglogin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.MobileUtil;
import com.alvavel.bpa.commonutils.others.SharedPreferencesUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.action.LoginAction;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 欢迎界面,根据是否第一次进入应用、是否第一次登录、
 * 是否记住密码及注册审核状态,跳转到相应界面
 */
public class SplashActivity extends BaseActivity {

    // 延迟2秒
    private static final long SPLASH_DELAY_MILLIS = 2000;
    /**
     * Message codes for mHandler, each handled after SPLASH_DELAY_MILLIS; GO_GUIDE and GO_LOGIN
     * are both handled by goLogin.
     */
    private static final int GO_GUIDE = 1001;
    private static final int GO_HOME = 1000;
    private static final int CHOOSE_LOGIN_REG = 1002;
    private static final int WAIT_REGISTER = 1003;
    private static final int GO_LOGIN = 1004;
    private static final String XG_NOTICE_ACTION =
            "com.alvavel.oaclient.xgnotice";

    /**
     * Read once in initView; pwd is also reused by toRegistStatus when an approved registration
     * logs in with the phone number.
     */
    private SharedPreferencesUtil spUtil;
    private String account;
    private String pwd;
    private String tel;


    private LoginAction loginAction;
    private MobileUtil mobileUtils;

    /**
     * The starting values are overwritten in initView: isFirstIn selects the first-run path,
     * isFirstLogin allows the phone-number status check, and isRememberPwd decides whether stored
     * credentials log in automatically.
     */
    boolean isFirstIn = false;
    private boolean isFirstLogin = false;
    private boolean isRememberPwd = true;


    /**
     * Handler:跳转到不同界面
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A code outside the five cases starts no screen.
            switch (msg.what) {
                case GO_HOME:
                    goHome();
                    break;
                case GO_GUIDE:
                    goLogin();
                    break;
                case CHOOSE_LOGIN_REG:
                    goLoginOrReg();
                    break;
                case WAIT_REGISTER:
                    goWaitReg();
                    break;
                case GO_LOGIN:
                    goLogin();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginAction = new LoginAction(this);
        spUtil = new SharedPreferencesUtil(this);
        mobileUtils = new MobileUtil(this);

        if (spUtil.isChargeLiscense()) {// 不收费版本
            setContentView(R.layout.activity_splash_free);
        } else {//收费版本
            setContentView(R.layout.activity_splash);
        }

        // Runs after spUtil and mobileUtils are created above, because initView reads preferences
        // and may need the IMEI.
        initView();
    }


    public void initView() {

        //1.判断应用是否第一次使用
        isFirstIn = spUtil.getIsFirstIn();
        isFirstLogin = spUtil.getIsFirstLogin();
        isRememberPwd = spUtil.getIsRememberPwd();
        tel = spUtil.getTel();
        pwd = spUtil.getPwd();
        account = spUtil.getAccount();

        // 第一次使用
        if (isFirstIn) {
            // On first run the stored account, phone and password are not looked at at all.
            mHandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS);
        } else {

            /* 2. 否则:
             * 账号为空而手机号不为空时,查询注册状态
             * 账号,手机号,密码都为空时,转到登录或注册界面
             * 账号和密码都存在且记住密码时,自动登录
             * 其余情况转到账号登录界面
             */
            if (isFirstLogin) {

                // The tests run in order, so a blank account with a phone number goes to the
                // status check whatever pwd holds; a blank account, a blank phone and a non-blank
                // pwd fail the first three tests and reach the final else, the login screen.
                if (account.trim().equals("") && !tel.trim().equals("")) {
                    toRegistStatus(tel);
                } else if (account.trim().equals("") && tel.trim().equals("")
                        && pwd.trim().equals("")) {
                    mHandler.sendEmptyMessageDelayed(CHOOSE_LOGIN_REG,
                            SPLASH_DELAY_MILLIS);
                } else if (!account.trim().equals("") && !pwd.trim().equals("")) {
                    if (isRememberPwd) {
                        // No delayed message is sent here, because toLogin queues the next screen
                        // from its response; the IMEI is sent as the device id.
                        toLogin(account, pwd, mobileUtils.getIMEI(), this);
                    } else {
                        mHandler.sendEmptyMessageDelayed(GO_LOGIN,
                                SPLASH_DELAY_MILLIS);
                    }
                } else {
                    mHandler.sendEmptyMessageDelayed(GO_LOGIN,
                            SPLASH_DELAY_MILLIS);
                }

            } else {// 如果不是第一次安装后首次登录,
                // Without the first-login flag the phone number is never checked: only a non-blank
                // account and password with remember-password set log in automatically.
                if (!account.trim().equals("") && !pwd.trim().equals("")) {
                    if (isRememberPwd) {
                        toLogin(account, pwd, mobileUtils.getIMEI(), this);
                    } else {
                        mHandler.sendEmptyMessageDelayed(GO_LOGIN,
                                SPLASH_DELAY_MILLIS);
                    }

                } else {// 账号或者密码为空,账号登录
                    mHandler.sendEmptyMessageDelayed(GO_LOGIN,
                            SPLASH_DELAY_MILLIS);
                }
            }
        }
    }

    /**
     * Posts the phone number as "name" to the status endpoint, built from the configured web URL
     * plus Constant.CHECK_REGIST_STATUS; the reply chooses waiting, automatic login or registering
     * again.
     */
    private void toRegistStatus(String tel) {
        RequestParams params = new RequestParams();
        params.put("name", tel);

        HttpUtil.post(MethodUtil.readWebUrl(this) + Constant.CHECK_REGIST_STATUS,
                params,new AsyncHttpResponseHandler(){
                    @Override
                    public void onSuccess(String s) {
                        JSONObject object = null;
                        try {
                            object = new JSONObject(s);
                            int res = object.getInt("res"); // 获取返回标识
                            String msg = object.getString("msg"); //获取返回信息
                            // Only res == 0 carries a result. Any other res shows msg and, as a failed
                            // request does, leads to the waiting screen.
                            if (res == 0) {
                                // returnCode 0 leads to waiting, 1 logs in with the phone number,
                                // and any other value, such as 2 or -1, leads back to choosing
                                // login or register.
                                JSONObject result = object.getJSONObject("result");
                                //返回状态值
                                int status = result.getInt("returnCode");

                                // 注册待审核
                                if (status == 0) {
                                    mHandler.sendEmptyMessageDelayed(WAIT_REGISTER,
                                            SplashActivity.SPLASH_DELAY_MILLIS);
                                }// 注册审核通过
                                else if (status == 1) {
                                    ToastUtil.showShortMessage(
                                            SplashActivity.this,
                                            "审核通过,正在登录系统!");
                                    // Uses tel as the user name with the pwd read in initView;
                                    // toLogin's reply then picks the screen, so this branch queues
                                    // nothing itself.
                                    toLogin(tel, pwd, mobileUtils.getIMEI(),
                                            SplashActivity.this);

                                }// 注册不通过,重新注册
                                else {
                                    ToastUtil.showShortMessage(
                                            SplashActivity.this,
                                            "审核不通过,重新注册!");
                                    mHandler.sendEmptyMessageDelayed(CHOOSE_LOGIN_REG,
                                            SplashActivity.SPLASH_DELAY_MILLIS);
                                }
                            } else {
                                showShortToast(SplashActivity.this, msg);
                                mHandler.sendEmptyMessageDelayed(WAIT_REGISTER,
                                        SplashActivity.SPLASH_DELAY_MILLIS);
                            }
                        } catch (JSONException e) {
                            MyLogger log = MyLogger.getLog(SplashActivity.class.getName());
                            log.e(e.getMessage());
                        }
                        super.onSuccess(s);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        showLongToast(SplashActivity.this,
                                getResources()
                                        .getString(R.string.request_failure));
                        mHandler.sendEmptyMessageDelayed(WAIT_REGISTER,
                                SplashActivity.SPLASH_DELAY_MILLIS);
                        super.onFailure(throwable);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }


        });
    }

    /**
     * 登录
     */
    public void toLogin(final String userName,
                        final String pwd,
                        String deviceId,
                        final Context context) {
        // Sends user name, password, device id and the fixed client value "Android"; the reply
        // body goes to LoginAction.getLoginInfo, and the code it returns selects the next screen.
        RequestParams params = new RequestParams();
        params.put("name", userName);
        params.put("password", pwd);
        params.put("deviceId", deviceId);
        params.put("client", "Android");

        HttpUtil.post(MethodUtil.readWebUrl(this) + Constant.PASS_AND_LOGIN,
                params,new AsyncHttpResponseHandler(){
                    @Override
                    public void onSuccess(String s) {
                        // Any code not tested below, for example 1 or 2, falls to the plain login
                        // screen.
                        int info = loginAction.getLoginInfo(s, pwd,
                                            userName);

                        // 返回0,转到主界面
                        if (info == 0) {
                            mHandler.sendEmptyMessageDelayed(GO_HOME,
                                    SplashActivity.SPLASH_DELAY_MILLIS);

                            // 返回5，注册审批中
                        } else if (info == 5) {
                            mHandler.sendEmptyMessageDelayed(WAIT_REGISTER,
                                    SplashActivity.SPLASH_DELAY_MILLIS);

                            // 返回6,3,4,转到登录或注册界面
                        } else if(info == 6 || info == 3 || info == 4) {
                            mHandler.sendEmptyMessageDelayed(CHOOSE_LOGIN_REG,
                                    SplashActivity.SPLASH_DELAY_MILLIS);

                            // 其他,转到登录界面
                        } else {
                            mHandler.sendEmptyMessageDelayed(GO_LOGIN,
                                    SplashActivity.SPLASH_DELAY_MILLIS);
                        }
                        super.onSuccess(s);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        showLongToast(SplashActivity.this,
                                getResources()
                                        .getString(R.string.request_failure));
                        // A failed login request shows a toast and then opens the login or
                        // register screen through CHOOSE_LOGIN_REG.
                        mHandler.sendEmptyMessageDelayed(CHOOSE_LOGIN_REG,
                                SplashActivity.SPLASH_DELAY_MILLIS);
                        super.onFailure(throwable);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
    }

    /**
     * 跳转到导航界面
     */
    public void goGuide() {
        startActivity(new Intent(SplashActivity.this, GuideActivity.class));
        finish();
    }

    /**
     * 转到主界面
     */
    public void goHome() {
        // finish() after each startActivity takes the splash off the back stack, so Back from the
        // next screen does not return here.
        startActivity(new Intent(SplashActivity.this, MainXdbActivity.class));
        finish();
    }

    /**
     * 转到登录或注册界面
     */
    public void goLoginOrReg() {
        startActivity(new Intent(SplashActivity.this, LoginOrRegisterActivity.class));
        finish();
    }

    /**
     * 转到等待界面
     */
    public void goWaitReg() {
        startActivity(new Intent(SplashActivity.this,
                WaitRegisterActivity.class));
        finish();
    }

    /**
     * 转到登录界面
     */
    public void goLogin() {
        startActivity(new Intent(SplashActivity.this, LoginActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending message and callback, so a navigation queued inside
        // the two-second window cannot start a screen after the splash is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
