/*
 * Runs a picker screen that lets the user select departments, colleagues or recent contacts and
 * returns the selection to the caller as an activity result. The "choose_kind" extra picks the
 * mode: it decides the title, which fragment fills R.id.choose_user_fragment and which result code
 * is sent back. Fragments report selections through the callback methods, which overwrite the held
 * lists and rebuild comma-joined name strings. The top bar's complete button turns the held lists
 * into extras and finishes. Back presses go first to the fragment registered through
 * setSelectedFragment.
 */
package com.alvavel.oaclient.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.base.BackHandledFragment;
import com.alvavel.oaclient.base.BaseFragmentActivity;
import com.alvavel.oaclient.bean.MailUser;
import com.alvavel.oaclient.bean.XddDept;
import com.alvavel.oaclient.bean.XddUsers;
import com.alvavel.oaclient.fragment.ChooseColleagueFragment;
import com.alvavel.oaclient.fragment.ChooseDeptFragment;
import com.alvavel.oaclient.interfac.BackHandledInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChooseUserDeptActivity extends BaseFragmentActivity implements  ChooseColleagueFragment.ChooseColleagueCallBack, ChooseColleagueFragment.ChooseRecentlyCallBack, ChooseDeptFragment.ChooseDeptCallBack, BackHandledInterface{

    /**
     * Bundle key under which the chosen users are returned as a serialized List of MailUser; the
     * cast to Serializable holds because the list is an ArrayList.
     */
    public static final String SER_KEY = "com.broadengate.oaclient.user";
    private ChooseColleagueFragment colleagueFragment;
    private ChooseDeptFragment chooseDeptFragment;
    private TopBar topbar;
    private TextView title;
    private Button leftBtn, rightBtn;
    private RadioGroup chooseRadioGroup;
    private RadioButton deptBtn;

    /**
     * Stored as view tags on the top bar buttons so the shared onClick can tell them apart.
     */
    private final int LEFT_BTN = 1;
    private final int RIGHT_BTN = 2;
    private boolean isSingleDept = false;

    /**
     * Mode from the "choose_kind" extra; onCreate defaults it to Constant.CHOOSE_DEPT, and
     * initView, onClick and backAction all branch on it.
     */
    public int  choose_kind_id;
    private List<XddUsers> xddColleagueUsers, xddRecentlyUsers;
    private List<XddDept> xddDepts;
    private String choose_recently_ids = "", choose_colleague_id = "";   //选择的同事id列表
    /**
     * Fragment that gets first refusal on back presses; null until a fragment registers through
     * setSelectedFragment.
     */
    private BackHandledFragment mBackHandedFragment;
    private int  actionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_user_dept);
        // Missing extras fall back to department mode and actionId 0.
        isSingleDept = getIntent().getBooleanExtra("isSingleDept", false);
        choose_kind_id = getIntent().getIntExtra("choose_kind", Constant.CHOOSE_DEPT);
        actionId = getIntent().getIntExtra("actionId", 0);
        // Lists start empty rather than null so the complete button can read them before any
        // fragment has reported a selection.
        if (xddColleagueUsers == null){
            xddColleagueUsers = new ArrayList<XddUsers>();
        }
        if (xddRecentlyUsers == null){
            xddRecentlyUsers = new ArrayList<XddUsers>();
        }
        if (xddDepts == null){
            xddDepts = new ArrayList<XddDept>();
        }
        initView();
    }

    /**
     * Replaces the current fragment without adding to the back stack, so onBackPressed usually
     * finds an empty stack and closes the screen; commit() only schedules the transaction, which
     * is why callers can still set arguments right after this call.
     */
    public void changeFragment(Fragment targetFragment){
        getSupportFragmentManager().beginTransaction().replace(R.id.choose_user_fragment, targetFragment, "fragment")
                .commit();
    }

    public void initView() {
        topbar = (TopBar) this.findViewById(R.id.choose_user_dept_topbar);
        leftBtn = topbar.getLeftBtn();
        rightBtn = topbar.getRightBtn();
        title = topbar.getTitle();
        title.setText(R.string.choose_user_dept);
        rightBtn.setText(getString(R.string.complete));
        // Both buttons share this activity's onClick, which reads their tags.
        rightBtn.setOnClickListener(this);
        leftBtn.setOnClickListener(this);
        leftBtn.setTag(LEFT_BTN);
        rightBtn.setTag(RIGHT_BTN);
        chooseRadioGroup = (RadioGroup)this.findViewById(R.id.choose_user_radioGroup);
        chooseRadioGroup.setOnCheckedChangeListener(new MyOnCheckedChangeListener());
        deptBtn = (RadioButton)this.findViewById(R.id.deptBtn);
        if (choose_kind_id == Constant.CHOOSE_DEPT){
            title.setText(R.string.choose_dept);
            chooseRadioGroup.setVisibility(View.GONE);
            chooseDeptFragment = new ChooseDeptFragment();
            changeFragment(chooseDeptFragment);
            chooseDeptFragment.setDeptCallBack(this);
        }else if (choose_kind_id == Constant.CHOOSE_RECENT_COLLEAGUE){
            title.setText(R.string.choose_user_dept);
            chooseRadioGroup.setVisibility(View.VISIBLE);
            deptBtn.setVisibility(View.GONE);
            chooseRadioGroup.check(R.id.colleagueBtn);
        }else if (choose_kind_id == Constant.CHOOSE_COLLEAGUE){
            title.setText(R.string.choose_user);
            colleagueFragment = new ChooseColleagueFragment();
            Bundle b = new Bundle();
            b.putInt("isColleague", 1);
            b.putString("users",choose_colleague_id);
            b.putInt("actionId", actionId);
            changeFragment(colleagueFragment);
            // "users" carries the earlier selection as a comma-joined name string, empty on first
            // open.
            colleagueFragment.setArguments(b);
            colleagueFragment.setChooseColleagueCallBack(this);
        }else{
            title.setText(R.string.choose_user_dept);
            chooseRadioGroup.setVisibility(View.VISIBLE);
            chooseRadioGroup.check(R.id.recentBtn);
        }
    }

    @Override
    public void returnChooseDept(List<XddDept> xddDepts) {
        this.xddDepts = xddDepts;
    }

    @Override
    public void setSelectedFragment(BackHandledFragment backHandledFragment) {
        this.mBackHandedFragment = backHandledFragment;
    }

    @Override
    public void getColleagueUsers(List<XddUsers> xddUsers) {
        choose_colleague_id = "";
        this.xddColleagueUsers = xddUsers;
        for (XddUsers u : xddUsers){
            if (choose_colleague_id.equals("")){
                choose_colleague_id = u.getUserName();
            }else{
                choose_colleague_id = choose_colleague_id+","+u.getUserName();
            }
        }
    }

    @Override
    public void geRecentlyUsers(List<XddUsers> xddUsers) {
        this.xddRecentlyUsers = xddUsers;
        choose_recently_ids = "";
        for (XddUsers u : xddUsers){
            if (choose_recently_ids.equals("")){
                choose_recently_ids = u.getUserName();
            }else{
                choose_recently_ids = choose_recently_ids+","+u.getUserName();
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int tag = (Integer)v.getTag();
        switch (tag){
            case LEFT_BTN:
                backAction();
                break;

            case RIGHT_BTN:
                // Department mode acts only when Constant.SINGLE_SELECTION_DEPT is set, and then
                // needs exactly one department; zero or several show a toast and keep the screen
                // open.
                if (choose_kind_id == Constant.CHOOSE_DEPT){
                    if (Constant.SINGLE_SELECTION_DEPT){
                        Intent intent = new Intent();
                        if (xddDepts != null && xddDepts.size() == 1){
                            intent.putExtra("deptCode", xddDepts.get(0).getDeptcode());
                            intent.putExtra("deptName", xddDepts.get(0).getDeptName());
                            setResult(1000, intent);
                            finish();
                        }else{
                            ToastUtil.showShortMessage(this, "请选择部门!");
                        }
                    }
                }else if (choose_kind_id == Constant.CHOOSE_RECENT_COLLEAGUE){
                    // Builds the recipient list as all chosen colleagues followed by recent
                    // contacts not already among them; an empty list is still returned with code
                    // 1001.
                    List<MailUser> userList = new ArrayList<>();
                    //将同事存为收件人
                    if (xddColleagueUsers != null && xddColleagueUsers.size() > 0){
                        for (XddUsers users : xddColleagueUsers){
                            MailUser user = new MailUser();
                            user.name = users.getUserName();
                            user.realName = users.getRealName();
                            userList.add(user);
                        }
                    }
                    //将最近联系人存为收件人
                    if (xddRecentlyUsers != null && xddRecentlyUsers.size()> 0){
                        // Removal works on a copy so the loop over xddRecentlyUsers is not altered
                        // while iterating; duplicates are matched by user name, e.g. colleagues
                        // [a, b] and recent [b, c] give recipients a, b, c.
                        List<XddUsers> recentUsers = new ArrayList<XddUsers>(xddRecentlyUsers);
                        for (XddUsers users : xddRecentlyUsers){
                            //删除最近联系人中已选的联系人
                            if (xddColleagueUsers != null && xddColleagueUsers.size() > 0){
                                for (XddUsers user : xddColleagueUsers){
                                    if (user.getUserName().equals(users.getUserName())){
                                        recentUsers.remove(users);
                                    }
                                }
                            }
                        }
                        //再次判断
                        if (recentUsers.size() > 0){
                            for (XddUsers users : recentUsers){
                                MailUser user = new MailUser();
                                user.name = users.getUserName();
                                user.realName = users.getRealName();
                                userList.add(user);
                            }
                        }
                    }
                    Intent intent = new Intent();
                    Bundle bundle_data = new Bundle();
                    bundle_data.putSerializable(SER_KEY, (Serializable)userList);
                    intent.putExtras(bundle_data);
                    setResult(1001, intent);
                    finish();
                }else if (choose_kind_id == Constant.CHOOSE_COLLEAGUE){
                    // Unlike the mixed mode, an empty colleague selection is rejected with a toast
                    // and the screen stays open.
                    List<MailUser> userList = new ArrayList<>();
                    //将同事存为收件人
                    if (xddColleagueUsers != null && xddColleagueUsers.size() > 0){
                        for (XddUsers users : xddColleagueUsers){
                            MailUser user = new MailUser();
                            user.name = users.getUserName();
                            user.realName = users.getRealName();
                            userList.add(user);
                        }
                    }else{
                        ToastUtil.showShortMessage(this, "请选择用户!");
                        return;
                    }
                    Intent intent = new Intent();
                    Bundle bundle_data = new Bundle();
                    bundle_data.putSerializable(SER_KEY, (Serializable)userList);
                    intent.putExtras(bundle_data);
                    setResult(1002, intent);
                    finish();
                }

                break;
        }
    }

    @Override
    public void onBackPressed() {
        // A registered fragment that returns true from onBackPressed consumes the press entirely.
        if (mBackHandedFragment == null || !mBackHandedFragment.onBackPressed()) {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                // With no back stack, backAction sets the mode's result code and finishes before
                // the default handling runs.
                backAction();
                super.onBackPressed();
            } else {
                // Otherwise only the top fragment transaction is undone and the screen stays.
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Cancels with null data but the same result code as a completed pick in that mode (1000,
     * 1001, 1002, else RESULT_OK), so callers must check the extras, not just the code.
     */
    public void backAction(){
        if (choose_kind_id == Constant.CHOOSE_RECENT_COLLEAGUE){
            setResult(1001, null);
            finish();
        }else if (choose_kind_id == Constant.CHOOSE_DEPT){
            setResult(1000, null);
            finish();
        }else if (choose_kind_id == Constant.CHOOSE_COLLEAGUE){
            setResult(1002, null);
            finish();
        }else{
            setResult(RESULT_OK, null);
            finish();
        }
    }

    /**
     * Each tab switch builds a fresh fragment and passes it the last reported selection, so
     * choices survive switching tabs.
     */
    public class MyOnCheckedChangeListener implements RadioGroup.OnCheckedChangeListener{

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.colleagueBtn:
                    //同事
                    colleagueFragment = new ChooseColleagueFragment();

                    Bundle b=new Bundle();
                    b.putInt("isColleague", 1);
                    b.putInt("actionId", actionId);
                    b.putString("users", choose_colleague_id);
                    changeFragment(colleagueFragment);
                    colleagueFragment.setArguments(b);
                    colleagueFragment.setChooseColleagueCallBack(ChooseUserDeptActivity.this);
                    break;
                // The department fragment gets no earlier selection; its callback simply
                // overwrites xddDepts.
                case R.id.deptBtn:
                    chooseDeptFragment = new ChooseDeptFragment();
                    changeFragment(chooseDeptFragment);
                    chooseDeptFragment.setDeptCallBack(ChooseUserDeptActivity.this);
                    break;
                // Recent contacts use the same fragment class with isColleague 0 and report
                // through geRecentlyUsers instead of getColleagueUsers; no actionId is passed.
                case R.id.recentBtn:
                    //最近联系人
                    colleagueFragment = new ChooseColleagueFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("isColleague", 0);
                    bundle.putString("users", choose_recently_ids);
                    changeFragment(colleagueFragment);
                    colleagueFragment.setArguments(bundle);
                    colleagueFragment.setChooseRecentlyCallBack(ChooseUserDeptActivity.this);
                    break;

            }
        }
    }
}
