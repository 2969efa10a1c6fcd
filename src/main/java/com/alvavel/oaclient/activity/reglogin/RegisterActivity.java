/*
 * Drives phone-number registration in two server round trips: the verification-code button posts
 * the number to the code endpoint, and the complete button validates all five fields and posts
 * them to the check endpoint, with the password optionally Des3-encoded. The code reply stores a
 * numeric type in a field. The registration request sends that field back, and outside debug
 * builds it must be set before registration is allowed. On a successful registration the phone,
 * the password as sent and a user name are saved through SharedPreferencesUtil, push registration
 * is requested and WaitRegisterActivity replaces this screen. Back returns to
 * LoginOrRegisterActivity.
 */
package com.alvavel.oaclient.activity.reglogin;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.MyCount;
import com.alvavel.bpa.commonutils.others.RegexUtil;
import com.alvavel.bpa.commonutils.others.SharedPreferencesUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.commonutils.security.Des3;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.action.LoginAction;
import com.alvavel.oaclient.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册
 */
public class RegisterActivity extends BaseActivity {

    private EditText tel;
    private EditText realName;
    private EditText pwd;
    private EditText confirmPwd;
    private EditText verifiCode;

    private Button get_verifiCode_btn;

    private Button complete;
    private MyCount myCount;
    private SharedPreferencesUtil spUtil;
    private LoginAction action;
    /**
     * Stays -1 until a code reply with returnCode 0 carries a non-null type; toRegister sends it
     * as the type parameter, so in a debug build that skips the code request the server receives
     * "-1".
     */
    private int type = -1;// -1: 未获取该信息

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        spUtil = new SharedPreferencesUtil(this);
        action = new LoginAction(this);
        initView();
        // It receives the button looked up in initView, so it must be built after that call or it
        // would hold null.
        myCount = new MyCount(Constant.millisInFuture, 1000, get_verifiCode_btn);
    }

    private void initView() {
        tel = (EditText) findViewById(R.id.tel);

        verifiCode = (EditText) findViewById(R.id.sms_verification_code);

        realName = (EditText) findViewById(R.id.realName);
        pwd = (EditText) findViewById(R.id.pwd);
        confirmPwd = (EditText) findViewById(R.id.confirmPwd);


        complete = (Button) findViewById(R.id.complete);
        get_verifiCode_btn = (Button) findViewById(R.id.get_verifiCode_btn);

        // One listener serves both buttons and dispatches on view id; field values are read at
        // click time, not when the listener is attached.
        MyClickListener myClickListener = new MyClickListener();
        complete.setOnClickListener(myClickListener);
        get_verifiCode_btn.setOnClickListener(myClickListener);
    }

    public class MyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.complete:
                    toRegister(realName.getText().toString(), tel.getText().toString(), pwd.getText().toString(), confirmPwd.getText().toString(), verifiCode.getText().toString());
                    break;
                case R.id.get_verifiCode_btn:
                    toGetVerificationCode(tel.getText().toString());
                    break;
            }
        }
    }

    /**
     * 获取验证码
     *
     * @param tel
     */
    public void toGetVerificationCode(String tel) {
        // Trimmed here, so a number made only of spaces gets the empty-number toast before the
        // format check is reached.
        if (tel == null || tel.trim().equals("")) {
            showShortToast(this, "手机号不能为空！");
            return;
        }
        if (!RegexUtil.isMobileNO(tel)) {
            showShortToast(this, getResources().getString(R.string.is_no_mobile));
            return;
        }
        // Dialog 0 and the counter start before the request is sent; onFinish removes the dialog
        // whether the post succeeded or failed, while nothing here cancels the counter.
        showDialog(0);
        myCount.start();
        RequestParams params = new RequestParams();
        params.put("name", tel);//获取验证码
        HttpUtil.post(MethodUtil.readWebUrl(this) + Constant.GET_VERIFICODE, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject obj = new JSONObject(content);
                    int res = obj.getInt("res");
                    String msg = obj.getString("msg");
                    // Only res 0 is examined further; inside it a missing returnCode shows
                    // nothing, 0 accepts the code, 2 shows one warning and every other value shows
                    // another.
                    if (res == 0) {
                        JSONObject resultObj = obj.getJSONObject("result");
                        if (!resultObj.isNull("returnCode")) {
                            int returnCode = resultObj.getInt("returnCode");
                            if (returnCode == 0) {
                                String codeStr = resultObj.optString("verificationCode");
                                // In debug builds the code returned by the server is written into
                                // the field, so the form already holds it.
                                if (Constant.DEBUG) {
                                    verifiCode.setText(codeStr);
                                }
                                if (!resultObj.isNull("type")) {
                                    type = resultObj.getInt("type");
                                }
                            } else if (returnCode == 2) {
                                ToastUtil.showShortMessage(RegisterActivity.this, "暂无企业号,请联系管理员!");
                            } else {
                                ToastUtil.showShortMessage(RegisterActivity.this, "免费短信超过50条,请联系管理员!");
                            }
                        }
                    } else {
                        showShortToast(RegisterActivity.this, "获取验证码失败！");
                    }
                } catch (JSONException e) {
                    MyLogger.getLog(RegisterActivity.class.getName()).e(e.getMessage());
                }
                super.onSuccess(content);
            }

            @Override
            public void onFailure(Throwable error) {
                showLongToast(RegisterActivity.this, getResources().getString(R.string.request_failure));
                super.onFailure(error);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                removeDialog(0);
            }

        });
    }

    /**
     * 注册
     *
     * @param realName
     * @param tel
     * @param pwd
     * @param confirmPwd
     */
    public void toRegister(final String realName, final String tel, final String pwd, String confirmPwd, String code) {
        // Emptiness is tested without trimming, so a value of only spaces passes this check; the
        // phone is then checked against the mobile pattern.
        if (realName == null || realName.equals("") || tel == null || tel.equals("") || pwd == null || pwd.equals("") || code == null || code.equals("") || confirmPwd == null || confirmPwd.equals("")) {
            showShortToast(this, "手机号、验证码、姓名、密码、确认密码 不能为空！");
            return;
        }
        if (!RegexUtil.isMobileNO(tel)) {
            showShortToast(this, getResources().getString(R.string.is_no_mobile));
            return;
        }

        // Outside debug builds a code reply must have set type first; e.g. tapping complete before
        // any code reply with a type leaves type at -1 and stops here.
        if (!Constant.DEBUG) {
            if (type == -1) {
                showShortToast(this, "请获取验证码信息!");
                return;
            }
        }

        // Only the comparison trims: "abc " and "abc" match here, yet the untrimmed pwd is the
        // value that gets sent and stored.
        if (!pwd.trim().equals(confirmPwd.trim())) {
            showShortToast(this, "密码确认密码不一致");
            return;
        }
        showDialog(0);
        RequestParams params = new RequestParams();
        params.put("mobile", tel);//手机号
        params.put("realname", realName);//真实姓名
        params.put("type", String.valueOf(type));
        // Encoded before the branch so the same hexStr can be both sent here and saved in the
        // success handler when ENCRYPT_PWD is on, keeping the stored password in the same form as
        // the one in the request.
        final String hexStr = Des3.encode(pwd);// 加密
        if (Constant.ENCRYPT_PWD) {
            params.put("password", hexStr);// 密码
        } else {
            params.put("password", pwd);// 密码
        }
        params.put("verificationCode", code);//验证码
        HttpUtil.post(MethodUtil.readWebUrl(this) + Constant.CHECK_VERIFICODE, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject obj = new JSONObject(content);
                    int res = obj.getInt("res");
                    String msg = obj.getString("msg");
                    if (res == 0) {
                        JSONObject resultObj = obj.getJSONObject("result");
                        //0、注册成功    1、姓名重复   2、该手机号已注册   3、验证码过期   4、验证码错误
                        int returnCode = resultObj.getInt("returnCode");
                        // Codes 0 and 1 both register the user; with 1 the user name saved is the
                        // server-supplied returnName instead of the typed real name.
                        if (returnCode == 0 || returnCode == 1) {//注册成功,1 姓名重复(不影响正常的注册)
                            showShortToast(RegisterActivity.this, "注册成功!");
                            spUtil.setTel(tel);
                            if (Constant.ENCRYPT_PWD) {
                                spUtil.setPwd(hexStr);//密码是经过加密的
                            } else {
                                spUtil.setPwd(pwd);
                            }
                            if (returnCode == 1) {
                                String returnName = resultObj.getString("returnName");
                                spUtil.setUserName(returnName);//专有标识
                            } else {
                                spUtil.setUserName(realName);//真实姓名
                            }
                            // After the credentials are saved, push registration is requested for
                            // the phone number and this activity finishes so back does not return
                            // to the filled form.
                            action.registerXGPush(tel);
                            Intent intent = new Intent(RegisterActivity.this, WaitRegisterActivity.class);
                            startActivity(intent);
                            finish();
                        } else if (returnCode == 1) {
                            showShortToast(RegisterActivity.this, "姓名重复!");
                        } else if (returnCode == 2) {
                            showShortToast(RegisterActivity.this, "手机号已注册!");
                        } else if (returnCode == 3) {
                            showShortToast(RegisterActivity.this, "验证码过期!");
                        } else if (returnCode == 4) {
                            showShortToast(RegisterActivity.this, "验证码错误!");
                        }
                    } else {
                        // A non-zero res shows the server's msg text directly.
                        showShortToast(RegisterActivity.this, msg);
                    }
                } catch (JSONException e) {
                    MyLogger.getLog(RegisterActivity.class.getName()).e(e.getMessage());
                }
                super.onSuccess(content);

            }

            @Override
            public void onFailure(Throwable error) {
                showLongToast(RegisterActivity.this, getResources().getString(R.string.request_failure));
                super.onFailure(error);
            }

            @Override
            public void onFinish() {

                removeDialog(0);
                super.onFinish();
            }
        });
    }

    /**
     * Called by the back key; it starts the login-or-register screen explicitly and finishes this
     * one.
     */
    public void backAction() {
        startActivity(new Intent(RegisterActivity.this, LoginOrRegisterActivity.class));
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only the down event triggers navigation; super.onKeyDown still runs afterwards,
                // so the default back handling also receives the key.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    backAction();
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
