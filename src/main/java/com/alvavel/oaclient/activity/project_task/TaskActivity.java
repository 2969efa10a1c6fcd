/*
 * Hosts a TaskFragment under two radio tabs and rebuilds the fragment each time the checked tab
 * changes. Tab changes go through MyOnCheckedChangeListener, which creates a TaskFragment with
 * type 0 for received tasks or -1 for released tasks and swaps it into the container with
 * changeFragment. The starting tab comes from the intent's task_type extra. The listener must be
 * registered before that first check so that the first fragment gets loaded. Back, from the top
 * bar or the key, opens MainXdbActivity and finishes this screen.
 */
package com.alvavel.oaclient.activity.project_task;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.adapter.project_task.TaskAdapter;
import com.alvavel.oaclient.base.BaseFragmentActivity;
import com.alvavel.oaclient.fragment.TaskFragment;

public class TaskActivity extends BaseFragmentActivity implements TaskAdapter.IprjBtnClickListener{

    private RadioGroup chooseRadioGroup;
    private TaskFragment taskFragment;
    private TopBar topbar;
    private Button leftBtn;
    private Bundle bundle;
    private int task_type;
    /**
     * Tag set on the top bar's back button so that onClick can recognise it by value.
     */
    private final int LEFT_BTN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);
        bundle = this.getIntent().getExtras();
        initView();
    }

    /**
     * 更换fragment
     * @param Fragment
     */
    public void changeFragment(Fragment Fragment) {
        // replace removes whatever fragment the container held, so only the latest tab's fragment
        // is attached, always under the tag "fragment".
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.task_fragment, Fragment, "fragment").commit();
    }

    /**
     * 初始化控件
     */
    public void initView() {
        topbar = (TopBar) findViewById(R.id.task_topbar);
        leftBtn = topbar.getLeftBtn();
        leftBtn.setOnClickListener(this);
        leftBtn.setTag(LEFT_BTN);
        chooseRadioGroup = (RadioGroup) findViewById(R.id.task_radioGroup);

        chooseRadioGroup.setOnCheckedChangeListener(new MyOnCheckedChangeListener());
        // With no extras the received tab is shown. With extras, task_type -1 selects the released
        // tab, and any other value, including a missing key read as 0, selects the received tab.
        if (bundle == null) {
            chooseRadioGroup.check(R.id.i_get_task);
        } else {
            task_type = bundle.getInt("task_type", 0);
            if (task_type == -1) {
                chooseRadioGroup.check(R.id.i_released_task);
            } else {
                chooseRadioGroup.check(R.id.i_get_task);
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Views are told apart by their Integer tag, and only LEFT_BTN leads anywhere.
        int tag = (Integer) v.getTag();
        switch (tag) {
            case LEFT_BTN:
                backAction();
                break;
        }
    }

    /**
     * activity的跳转
     *
     * @param keyCode
     * @param event
     * @return boolean
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            backAction();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 没有传递数据
     */
    public void backAction() {
        Intent intent = new Intent(TaskActivity.this, MainXdbActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 单选按钮的改变事件
     */
    public class MyOnCheckedChangeListener implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.i_get_task:
                    // A new fragment is built on each check, so an earlier tab's instance is never
                    // reused when switching back.
                    taskFragment = TaskFragment.newInstance(0, 0);
                    changeFragment(taskFragment);
                    break;
                case R.id.i_released_task:
                    taskFragment = TaskFragment.newInstance(-1, 0);
                    changeFragment(taskFragment);
                    break;
            }
        }
    }

    /**
     * Row button clicks are ignored on this screen.
     */
    @Override
    public void onPrjBtnClick(int id, int btnType) {

    }
}
