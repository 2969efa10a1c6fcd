/*
 * Shows the tasks of one project. The project id arrives as the cws_id extra, set by
 * ProjectActivity's btnType 5, and is passed with type -2 to a single TaskFragment placed in the
 * container at creation. Back, from the top bar or the key, starts ProjectActivity anew and
 * finishes this screen.
 */
package com.alvavel.oaclient.activity.project_task;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.project_task.TaskAdapter;
import com.alvavel.oaclient.base.BaseFragmentActivity;
import com.alvavel.oaclient.fragment.TaskFragment;

public class TaskByPrjActivity extends BaseFragmentActivity implements TaskAdapter.IprjBtnClickListener {

    private TopBar topbar;
    private TaskFragment taskByPrjFragment;
    private Bundle bundle;
    private Button leftBtn;
    private final int LEFT_BTN = 1;
    private int cws_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_by_prj);
        bundle = this.getIntent().getExtras();
        // The launching intent must carry extras; a missing cws_id key reads as 0.
        cws_id = bundle.getInt("cws_id");
        taskByPrjFragment = TaskFragment.newInstance(-2, cws_id);
        changeFragment(taskByPrjFragment);
        initView();
    }

    /**
     * 更换fragment
     * @param fragment
     */
    public void changeFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.task_by_prj_fragment, fragment, "fragment").commit();
    }

    /**
     * 初始化控件
     */
    public void initView() {
        topbar = (TopBar) findViewById(R.id.task_topbar);
        leftBtn = topbar.getLeftBtn();
        leftBtn.setOnClickListener(this);
        leftBtn.setTag(LEFT_BTN);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Views are told apart by their Integer tag, and only the back button carries LEFT_BTN.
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
        // A new ProjectActivity replaces this screen, and its onResume loads page 1 with an empty
        // search.
        Intent intent = new Intent(TaskByPrjActivity.this, ProjectActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onPrjBtnClick(int id, int btnType) {

    }
}
