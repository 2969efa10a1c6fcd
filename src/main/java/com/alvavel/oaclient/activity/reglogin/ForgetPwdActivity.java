/*
 * Serves two flows chosen by the "isForgetPwd" extra: resetting a forgotten password by account
 * name or phone number, or changing the logged-in user's mobile number. Both flows first request
 * an SMS code, which starts a countdown on the code button and stores the server-returned "type"
 * in a field. The completion request then sends that type together with the code, and outside
 * debug mode it refuses to submit while type is still -1. Responses are JSON with a "res" flag and
 * a numeric "returnCode" that is mapped to toast messages. Leaving the screen goes back to login,
 * or to the personal-details screen carrying the XddUsers object, which holds the new mobile
 * number after a successful change.
 */
package com.alvavel.oaclient.activity.reglogin;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.MyCount;
import com.alvavel.bpa.commonutils.others.RegexUtil;
import com.alvavel.bpa.commonutils.others.SharedPreferencesUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.user.PersonalDeatilActivity;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.XddUsers;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwdActivity extends BaseActivity {
    private EditText tel_or_account;
    private Button get_verifiCode_btn;
    private EditText sms_verification_code;
    private Button completeBtn;

    private TopBar forgetPwdTopbar;
    private Button leftBtn;
    private TextView titleTv;

    /**
     * Integer tags set on the three buttons in initView and read back in onClick to decide which
     * action runs.
     */
    private final int COMPLETE_BTN = 1;
    private final int LEFT_BTN = 2;
    private final int VERIFICODE_BTN = 3;

    private SharedPreferencesUtil spUtil;

    /**
     * Countdown bound to the verification-code button; it is created in initView and started on
     * each code request.
     */
    private MyCount myCount;
    //对应webservice
    private int type = -1;
    // 此字段标志是否是忘记密码
    private boolean isForgetPwd;

    /**
     * Set only in change-mobile mode and stays null for forgotten passwords; backAction passes it
     * back to the details screen.
     */
    private XddUsers xddUsers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*
         * if true 执行忘记密码 else 执行修改手机号码
		 */
        isForgetPwd = getIntent().getBooleanExtra("isForgetPwd", true);
        spUtil = new SharedPreferencesUtil(ForgetPwdActivity.this);
        // The layout must be set before initView, because initView looks up every view with
        // findViewById.
        setContentView(R.layout.activity_forget_pwd);
        initView();
        if (isForgetPwd) {
            titleTv.setText(R.string.forgetPwd);
            tel_or_account.setHint(R.string.name_and_mobile);
        } else {
            // The user object is read only in this branch, because only the change-mobile flow
            // updates it and returns it.
            xddUsers = (XddUsers) getIntent().getSerializableExtra(Constant.XDDUSER_KEY);
            titleTv.setText(R.string.change_mobile);
            tel_or_account.setHint(R.string.tel);
            // Limits input to the digits 0 to 9 and reports the phone input class, so only digits
            // can be typed into the number field.
            tel_or_account.setKeyListener(new NumberKeyListener() {
                @Override
                protected char[] getAcceptedChars() {
                    return new char[]{
                            '1', '2', '3', '4', '5', '6', '7', '8', '9', '0'
                    };
                }

                @Override
                public int getInputType() {
                    return InputType.TYPE_CLASS_PHONE;
                }
            });
        }
    }

    public void initView() {
        forgetPwdTopbar = (TopBar) findViewById(R.id.forget_pwd_topbar);
        leftBtn = forgetPwdTopbar.getLeftBtn();
        leftBtn.setOnClickListener(this);
        leftBtn.setTag(LEFT_BTN);
        completeBtn = (Button) findViewById(R.id.complete);
        completeBtn.setOnClickListener(this);
        completeBtn.setTag(COMPLETE_BTN);
        tel_or_account = (EditText) findViewById(R.id.tel_or_account);
        get_verifiCode_btn = (Button) findViewById(R.id.get_verifiCode_btn);
        get_verifiCode_btn.setOnClickListener(this);
        get_verifiCode_btn.setTag(VERIFICODE_BTN);
        sms_verification_code = (EditText) findViewById(R.id.sms_verification_code);
        // MyCount receives the button it drives and ticks every 1000 ms for
        // Constant.millisInFuture.
        myCount = new MyCount(Constant.millisInFuture, 1000L, get_verifiCode_btn);
        titleTv = forgetPwdTopbar.getTitle();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // A view without an Integer tag would fail on this cast, so each button is tagged in
        // initView.
        int viewTag = (Integer) v.getTag();
        String name, verificationCode;
        switch (viewTag) {
            case COMPLETE_BTN:
                // Both fields go through getNullStr first; forgetPwd and changeMobile then call
                // trim() on these values.
                name = StrUtil.getNullStr(tel_or_account.getText().toString());
                verificationCode = StrUtil.getNullStr(sms_verification_code.getText().toString());
                if (isForgetPwd) {
                    forgetPwd(name, verificationCode);
                } else {
                    changeMobile(name, verificationCode);
                }
                break;
            case LEFT_BTN:
                backAction();
                break;
            case VERIFICODE_BTN:
                // Both modes request the code with the same field, sent to the server as "name".
                name = StrUtil.getNullStr(tel_or_account.getText().toString());
                toGetVerificationCode(name);
                break;
            default:
                break;
        }
    }

    /**
     * 获取验证码
     *
     * @param name
     */
    public void toGetVerificationCode(String name) {
        // A null or blank name returns before the countdown starts, so the button stays enabled.
        if (name == null || name.trim().equals("")) {
            showShortToast(ForgetPwdActivity.this, "用户名或手机号不能为空！");
            return;
        } else {
            // The countdown starts before the request is sent, so it also runs when the request
            // fails.
            myCount.start();
            RequestParams params = new RequestParams();
            params.put("name", name);
            HttpUtil.post(MethodUtil.readWebUrl(ForgetPwdActivity.this)
                    + Constant.GET_VERIFICODE, params,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(String response) {
                            try {
                                JSONObject obj = new JSONObject(response);
                                // A "res" of 0 means the call was handled; the outcome is then
                                // given by "returnCode" inside "result".
                                if (obj.getInt("res") == 0) {
                                    JSONObject resultObj = obj
                                            .getJSONObject("result");
                                    // When "returnCode" is absent, nothing is shown and type keeps
                                    // its previous value.
                                    if (!resultObj.isNull("returnCode")) {
                                        int returnCode = resultObj
                                                .getInt("returnCode");
                                        if (returnCode == 0) {
                                            String verificationCode = resultObj
                                                    .optString("verificationCode");
                                            // In debug builds the code returned by the server is
                                            // filled in automatically.
                                            if (Constant.DEBUG) {
                                                sms_verification_code
                                                        .setText(verificationCode);
                                            }
                                            // This stored type is what forgetPwd and changeMobile
                                            // later send; without it, non-debug submission is
                                            // blocked.
                                            if (!resultObj.isNull("type")) {
                                                type = resultObj.getInt("type");
                                            }
                                        } else if (returnCode == 2) {
                                            ToastUtil
                                                    .showShortMessage(
                                                            ForgetPwdActivity.this,
                                                            "暂无企业号,请联系管理员!");
                                        } else {
                                            ToastUtil
                                                    .showShortMessage(
                                                            ForgetPwdActivity.this,
                                                            "免费短信超过50条,请联系管理员!");
                                        }
                                    }

                                } else {
                                    showShortToast(ForgetPwdActivity.this,
                                            "获取验证码失败！");
                                }
                            } catch (JSONException e) {
                                // Malformed JSON is only logged, under the RegisterActivity logger
                                // name, and the user sees no toast.
                                MyLogger.getLog(RegisterActivity.class.getName()).e(e.getMessage());
                            }
                            super.onSuccess(response);
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            // Network or HTTP failures show the generic request-failure message;
                            // the countdown keeps running.
                            showLongToast(
                                    ForgetPwdActivity.this,
                                    getResources()
                                            .getString(R.string.request_failure));
                            super.onFailure(error);
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                        }
                    });
        }
    }

    /**
     * 忘记密码
     *
     * @param name
     * @param verificationCode
     */
    public void forgetPwd(String name, String verificationCode) {
        // The type check comes first. In debug mode it is skipped, and a type of -1 is sent as the
        // string "-1".
        if (!Constant.DEBUG && type == -1) {
            showShortToast(ForgetPwdActivity.this, "请获取验证码信息!");
            return;
        }
        // trim() is applied so that input made only of spaces counts as empty.
        if (name.trim().equals("")) {
            ToastUtil.showShortMessage(ForgetPwdActivity.this,
                    "用户名或手机号不能为空!");
            return;
        }
        if (verificationCode.trim().equals("")) {
            ToastUtil.showShortMessage(ForgetPwdActivity.this, "验证码不能为空!!");
            return;
        }
        // Dialog 0 stays open until onFinish removes it, which happens after either success or
        // failure.
        showDialog(0);
        RequestParams params = new RequestParams();
        // The numeric type is sent as text, e.g. a stored type of 1 is sent as "1".
        params.put("type", String.valueOf(type));
        params.put("name", name);
        params.put("verificationCode", verificationCode);
        HttpUtil.post(MethodUtil.readWebUrl(ForgetPwdActivity.this)
                + Constant.FORGET_PWD, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.getInt("res") == 0) {
                        JSONObject resultObj = obj.getJSONObject("result");
                        int returnCode = resultObj.getInt("returnCode");
                        // On success the saved password is cleared, so a stale one is not shown on
                        // the login screen, and then the user is sent there.
                        if (returnCode == 0) {
                            ToastUtil.showShortMessage(ForgetPwdActivity.this,
                                    "新密码下发成功!");
                            spUtil.setPwd("");
                            backAction();
                        } else {
                            // Codes 1 to 6 each map to a toast; any other non-zero code, or a
                            // non-zero "res", shows nothing.
                            if (returnCode == 1) {
                                ToastUtil.showShortMessage(
                                        ForgetPwdActivity.this, "账号不存在!");
                            } else if (returnCode == 2) {
                                ToastUtil.showShortMessage(
                                        ForgetPwdActivity.this, "非法用户!");
                            } else if (returnCode == 3) {
                                ToastUtil.showShortMessage(
                                        ForgetPwdActivity.this, "短信发送失败!");
                            } else if (returnCode == 4) {
                                ToastUtil.showShortMessage(
                                        ForgetPwdActivity.this, "短信发送成功!");
                            } else if (returnCode == 5) {
                                ToastUtil.showShortMessage(
                                        ForgetPwdActivity.this, "验证码已过期!");
                            } else if (returnCode == 6) {
                                ToastUtil.showShortMessage(
                                        ForgetPwdActivity.this, "验证码错误!");
                            }
                        }
                    }
                } catch (JSONException e) {
                    MyLogger.getLog(RegisterActivity.class.getName()).e(e.getMessage());
                }
                super.onSuccess(response);
            }

            @Override
            public void onFailure(Throwable error) {
                showLongToast(ForgetPwdActivity.this,
                        getResources().getString(R.string.request_failure));
                super.onFailure(error);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Removing the dialog here covers both the success path and the failure path.
                removeDialog(0);
            }
        });
    }

    /**
     * tel is final because the response handler reads it when storing the new number.
     */
    public void changeMobile(final String tel, String verificationCode) {
        if (tel.trim().equals("")) {
            ToastUtil.showShortMessage(ForgetPwdActivity.this, "手机号不能为空!");
            return;
        }
        // Here the checks run empty, then format, then code, then type; forgetPwd checks type
        // first.
        if (!RegexUtil.isMobileNO(tel)) {
            showShortToast(ForgetPwdActivity.this, getResources().getString(R.string.is_no_mobile));
            return;
        }
        if (verificationCode.trim().equals("")) {
            ToastUtil.showShortMessage(ForgetPwdActivity.this, "验证码不能为空!!");
            return;
        }
        if (!Constant.DEBUG && type == -1) {
            showShortToast(ForgetPwdActivity.this, "请获取验证码信息!");
            return;
        }
        showDialog(0);
        RequestParams params = new RequestParams();
        params.put("type", String.valueOf(type));
        // The stored skey is sent with the change request alongside the new mobile number.
        params.put("skey", MethodUtil.readSkey(ForgetPwdActivity.this));
        params.put("mobile", tel);
        params.put("verificationCode", verificationCode);
        HttpUtil.post(MethodUtil.readWebUrl(ForgetPwdActivity.this)
                + Constant.CHANGEMOBILE, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.getInt("res") == 0) {
                        JSONObject resultObj = obj.getJSONObject("result");
                        int returnCode = resultObj.getInt("returnCode");
                        if (returnCode == 0) {
                            // Both the stored phone number and the in-memory user are updated, so
                            // the details screen receives the new number through backAction.
                            spUtil.setTel(tel);
                            xddUsers.setMobile(tel);
                            ToastUtil.showShortMessage(ForgetPwdActivity.this, "手机更换成功！");
                            backAction();
                        } else if (returnCode == 2) {
                            ToastUtil.showShortMessage(ForgetPwdActivity.this, "手机号已经注册！");
                        } else if (returnCode == 3) {
                            ToastUtil.showShortMessage(ForgetPwdActivity.this, "验证码已过期！");
                        } else if (returnCode == 4) {
                            ToastUtil.showShortMessage(ForgetPwdActivity.this, "验证码错误！");
                        }
                    } else {
                        // A non-zero "res" shows a generic failure message; non-zero return codes
                        // other than 2, 3 and 4 show nothing.
                        ToastUtil.showShortMessage(ForgetPwdActivity.this, "手机更换失败！");
                    }
                } catch (JSONException e) {
                    MyLogger.getLog(RegisterActivity.class.getName()).e(e.getMessage());
                }
                super.onSuccess(response);
            }

            @Override
            public void onFailure(Throwable error) {
                showLongToast(ForgetPwdActivity.this, getResources().getString(R.string.request_failure));
                super.onFailure(error);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                removeDialog(0);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Navigation runs on key-down of back, and super.onKeyDown is still called afterwards with
        // the same event.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            backAction();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Forgot-password mode returns to login. Change-mobile mode reopens the details screen with
     * xddUsers bundled under Constant.XDDUSER_KEY. Both paths finish this activity.
     */
    public void backAction() {
        if (isForgetPwd) {
            startActivity(new Intent(ForgetPwdActivity.this, LoginActivity.class));
            finish();
        } else {
            Intent intent = new Intent(this, PersonalDeatilActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable(Constant.XDDUSER_KEY, xddUsers);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }
    }
}
