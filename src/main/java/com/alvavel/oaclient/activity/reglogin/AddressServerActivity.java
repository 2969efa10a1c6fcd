/*
 * Lets the user enter the server base address, saves it in shared preferences and then returns to
 * either the login screen or the login/register chooser, depending on the "isLogin" extra the
 * activity was started with. Button tags act as routing keys: the back button carries FROM_CHOOSE
 * and the complete button carries FROM_LOGIN, so onClick switches on the tag rather than the view
 * id. A successful save, the top-bar back button and the system back key all end in the same
 * choice of target screen, and then this activity finishes.
 */
package com.alvavel.oaclient.activity.reglogin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alvavel.bpa.commonutils.others.RegexUtil;
import com.alvavel.bpa.commonutils.others.SharedPreferencesUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.action.LoginAction;
import com.alvavel.oaclient.base.BaseActivity;

public class AddressServerActivity extends BaseActivity {
    private TopBar serverTopbar;
    private Button leftBtn;
    private EditText addressServerEt;
    private Button complete;
    private SharedPreferencesUtil sp;
    private int isLogin;

    private static final int FROM_CHOOSE = 0;// 从登录注册选择界面进入
    private static final int FROM_LOGIN = 1;// 从登录界面进入
    private LoginAction loginAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_address);
        loginAction = new LoginAction(this);
        // With no extra, this defaults to FROM_CHOOSE, so leaving the screen goes to the
        // login/register chooser.
        isLogin = getIntent().getIntExtra("isLogin", FROM_CHOOSE);
        sp = new SharedPreferencesUtil(this);
        serverTopbar = (TopBar) findViewById(R.id.server_topbar);
        leftBtn = serverTopbar.getLeftBtn();
        // These tags reuse the entry-source constants only as click identifiers; onClick casts
        // getTag() to Integer, so every view that routes clicks here needs an Integer tag.
        leftBtn.setTag(FROM_CHOOSE);
        leftBtn.setOnClickListener(this);
        addressServerEt = (EditText) findViewById(R.id.address_server_et);
        // Pre-fills the field with the stored address so the user can edit the current value.
        addressServerEt.setText(sp.getServerUrl());
        complete = (Button) findViewById(R.id.complete_btn);
        complete.setTag(FROM_LOGIN);
        complete.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int viewTag = (Integer) v.getTag();
        switch (viewTag) {
            case FROM_CHOOSE:

                backAction();
                break;
            case FROM_LOGIN:
                String serverUrlStr = StrUtil.getNullStr(addressServerEt.getText().toString());
                // Blank input stops here, before anything is saved or any navigation happens.
                if (serverUrlStr.equals("")) {
                    ToastUtil.showShortMessage(this, "请填写服务器地址!");
                    return;
                }
                if (!RegexUtil.isHyperLink(serverUrlStr)) {
                    serverUrlStr = "http://" + serverUrlStr;
                }
                sp.setServerUrl(serverUrlStr);
                loginAction.LiscenseByType();
                ToastUtil.showShortMessage(this, "服务器地址设置成功!");
                startActivity(isLogin == FROM_LOGIN ?
                        new Intent(this, LoginActivity.class) :
                        new Intent(this, LoginOrRegisterActivity.class));
                finish();

                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The base class handles back first; backAction then starts the target screen and calls
        // finish.
        super.onBackPressed();
        backAction();
    }

    private void backAction() {
        startActivity(isLogin == FROM_LOGIN ?
                new Intent(this, LoginActivity.class) :
                new Intent(this, LoginOrRegisterActivity.class));
        finish();
    }
}
