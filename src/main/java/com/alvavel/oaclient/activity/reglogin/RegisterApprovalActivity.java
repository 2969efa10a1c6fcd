/*
 * Shows one pending registration, taken from the mobile, realName and userName intent extras, and
 * lets an approver assign a department and then pass or reject it. Each button carries an Integer
 * tag that onClick switches on. The department button opens ChooseUserDeptActivity for a result,
 * and onActivityResult stores the returned deptCode that the pass and reject paths require. Both
 * decisions post name, deptCode and isPass to the examine endpoint, and a res of 0 navigates to
 * MainXdbActivity.
 */
package com.alvavel.oaclient.activity.reglogin;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.activity.user.ChooseUserDeptActivity;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.fragment.ChooseColleagueFragment;

import org.json.JSONObject;

/**
 * 注册审批
 */
public class RegisterApprovalActivity extends BaseActivity {
    /**
     * Tag values for routing clicks; they only need to be distinct from each other and from
     * LEFT_CLICK, and are not the isPass values sent to the server.
     */
    private final int CHOOSE_DEPT_BTN = -1;// 选择部门
    private final int PASS_BTN = 1;// 是否审核通过
    private final int NO_PASS_BTN = 0;

    private final int REQUEST_CHOOSE_DEPT_CODE = 1000;
    private final int LEFT_CLICK = 3;

    private TopBar registerTopBar;
    private Button leftBtn;
    private TextView register_info_tv, register_mobile_tv;
    private Button choose_dept_btn, passBtn, noPassBtn;

    private String deptCode;

    /*************** 传过来的值 ******************/
    private String mobile;
    private String realName;
    private String userName;

    /******** 服务器返回值协议 ***********/
    private static int RETURNCODE_PASS = 1;// returnCode = 1 为通过
    private static int RETURNCODE_NOT_PASS = 2;// returnCode = 2 不通过

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_approval);

        Intent intent = getIntent();
        mobile = intent.getStringExtra("mobile");
        realName = intent.getStringExtra("realName");
        userName = intent.getStringExtra("userName");

        initView();
    }

    private void initView() {
        registerTopBar = (TopBar) findViewById(R.id.approval_regiser_topbar);
        leftBtn = registerTopBar.getLeftBtn();
        // The top bar's left button is routed to this activity's onClick like the others, so it
        // also needs a tag.
        leftBtn.setOnClickListener(this);
        leftBtn.setTag(LEFT_CLICK);
        register_info_tv = (TextView) findViewById(R.id.register_info_tv);
        // A missing realName extra is concatenated as the text "null".
        register_info_tv.setText(realName + "的注册审批申请!");
        register_mobile_tv = (TextView) findViewById(R.id.register_mobile_tv);
        register_mobile_tv.setText("手机号:" + StrUtil.getNullStr(mobile));
        choose_dept_btn = (Button) findViewById(R.id.choose_dept_btn);
        passBtn = (Button) findViewById(R.id.passBtn);
        noPassBtn = (Button) findViewById(R.id.noPassBtn);

        choose_dept_btn.setOnClickListener(this);
        choose_dept_btn.setTag(CHOOSE_DEPT_BTN);
        passBtn.setOnClickListener(this);
        passBtn.setTag(PASS_BTN);
        noPassBtn.setOnClickListener(this);
        noPassBtn.setTag(NO_PASS_BTN);
    }

    /**
     * 提交注册审核结果
     */
    private void examine_register_status(String deptCode, String userName, int isPass) {
        // Both decisions are blocked until onActivityResult has stored a department code.
        if (deptCode == null || deptCode.equals("")) {
            ToastUtil.showShortMessage(RegisterApprovalActivity.this, "请先为注册用户分配部门!");
            return;
        }
        RequestParams params = new RequestParams();
        params.put("name", userName);
        params.put("deptCode", deptCode);
        params.put("isPass", String.valueOf(isPass));// 是否通过
        HttpUtil.post(MethodUtil.readWebUrl(this) + Constant.EXAMINE_REGISTER_STATUS, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject content) {
                try {
                    if (content != null) {
                        if (!content.isNull("res")) {
                            int res = content.getInt("res");
                            // With res 0 every returnCode shows a toast and leaves the screen; res
                            // -1 shows the rejected toast but stays, and any other res shows
                            // nothing.
                            if (res == 0) {
                                JSONObject resultObj = content.getJSONObject("result");
                                int returnCode = resultObj.getInt("returnCode");
                                if (returnCode == RETURNCODE_PASS) {
                                    ToastUtil.showShortMessage(RegisterApprovalActivity.this, "审核通过!");
                                    backAction();
                                } else if (returnCode == RETURNCODE_NOT_PASS) {
                                    ToastUtil.showShortMessage(RegisterApprovalActivity.this, "审核不通过!");
                                    backAction();
                                } else {
                                    ToastUtil.showShortMessage(RegisterApprovalActivity.this, "审核不通过!");
                                    backAction();
                                }
                            } else if (res == -1) {
                                ToastUtil.showShortMessage(RegisterApprovalActivity.this, "审核不通过!");
                            }
                        }
                    } else {
                        Toast.makeText(RegisterApprovalActivity.this, "服务器请求失败 ，请重新请求！", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    MyLogger.getLogger(ChooseColleagueFragment.class.getName()).e(e + "--" + e.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable error) {
                ToastUtil.showShortMessage(RegisterApprovalActivity.this, getResources().getString(R.string.request_failure));
            }

        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Unboxing the tag means every view routed here must have an Integer tag set in initView,
        // or this line throws.
        int tag = (Integer) view.getTag();
        switch (tag) {
            case CHOOSE_DEPT_BTN:// 选择部门
                Intent intent = new Intent(RegisterApprovalActivity.this, ChooseUserDeptActivity.class);
                intent.putExtra("isSingleDept", true);
                startActivityForResult(intent, REQUEST_CHOOSE_DEPT_CODE);
                break;
            case PASS_BTN:// 审核通过
                // The decision buttons map their tags to the protocol values: PASS_BTN (1) sends
                // 1, and NO_PASS_BTN (0) sends 2.
                examine_register_status(deptCode, userName, RETURNCODE_PASS);
                break;
            case NO_PASS_BTN:// 审核不通过
                examine_register_status(deptCode, userName, RETURNCODE_NOT_PASS);
                break;
            case LEFT_CLICK:
                backAction();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode ,data);
        // resultCode is not checked; a null data leaves any earlier department in place, while
        // data without a deptCode extra resets deptCode to null and blocks submission again.
        if (requestCode == REQUEST_CHOOSE_DEPT_CODE) {
            if (null != data) {
                deptCode = data.getStringExtra("deptCode");
                String deptName = data.getStringExtra("deptName");
                /*********** 获取结果集之后要执行的代码 ****************/
                choose_dept_btn.setText(deptName);

            }
        }
    }

    /**
     * Starts MainXdbActivity explicitly rather than relying on the back stack, then finishes this
     * screen.
     */
    public void backAction() {
        startActivity(new Intent(RegisterApprovalActivity.this, MainXdbActivity.class));
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key is read from the event rather than the keyCode argument; super.onKeyDown still
        // runs after the navigation.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            backAction();
        }
        return super.onKeyDown(keyCode, event);
    }

}
