/*
 * Lets the user write a new note or change an existing one, then sends the text to the server. The
 * launching Intent's "from", "id", "content" and "type" extras are read once in findViewById. They
 * choose the title, fill in the text when editing, and decide whether commit goes to the edit
 * endpoint (with id) or the insert endpoint (with type). The server's reply is shown as a toast,
 * and on success the screen goes back through backAction. backAction always opens NotesActivity
 * with the same type and closes this screen. A SeekBar changes the editor's font size.
 */
package com.alvavel.oaclient.activity.work;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.base.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NotesEditActivty extends BaseActivity {

    /**
     * 返回按钮
     */
    private Button leftBtnBack;
    /**
     * Mode read from the "from" extra: "add" or "edit". For any other value, including null,
     * commit sends nothing, and the response handler relies on this when it calls from.equals
     * without a null check.
     */
    private String from;
    /**
     * topbar
     */
    private TopBar topbar_editNotes;
    /**
     * 内容
     */
    private EditText edit_content;

    /**
     * 提交按钮
     */
    private Button btn_commit;
    /**
     * 内容
     */
    private String content;
    /**
     * Note id from the "id" extra, sent only in edit mode.
     */
    private String id;
    private Map<String, String> resultMap;
    private String msg;
    /**
     * Note category from the "type" extra, 0 if absent. It picks the title, is sent in add mode,
     * and is passed back to NotesActivity by backAction.
     */
    private int type;
    private SeekBar seekbar;
    private TextView topbar_title;

    @Override
    public View getView() {
        View view = this.getLayoutInflater().inflate(
                R.layout.activity_editnotes, null);
        // Views must be bound here before setlisener runs, because setlisener attaches listeners
        // to the fields this call fills.
        this.findViewById(view);
        this.setlisener();
        return view;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == btn_commit) {
            String cententStr = edit_content.getText().toString();
            // Text with only spaces counts as empty: "   " trims to length 0 and shows the toast.
            // Text that passes is sent without trimming.
            if (null == cententStr || "".equals(cententStr) || cententStr.trim().length() <= 0) {
                Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
            } else {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("content", edit_content.getText().toString());
                params.put("skey", MethodUtil.readSkey(this));
                // Edit sends content, skey and id to WORK_EDIT. Add sends content, skey and type
                // to WORK_INSERT. Any other mode falls through and does nothing.
                if (null != from && "edit".equals(from)) {
                    params.put("id", id);
                    commitDataToService(MethodUtil.readWebUrl(this) + Constant.WORK_EDIT, params);
                } else if (null != from && "add".equals(from)) {
                    params.put("type", String.valueOf(type));
                    commitDataToService(MethodUtil.readWebUrl(this) + Constant.WORK_INSERT, params);
                }
            }
        }

    }

    private void findViewById(View view) {
        topbar_editNotes = (TopBar) view.findViewById(R.id.topbar_editNotes);
        leftBtnBack = topbar_editNotes.getLeftBtn();
        edit_content = (EditText) view.findViewById(R.id.notes_edit_et);
        btn_commit = (Button) view.findViewById(R.id.notes_edit_btn);
        seekbar = (SeekBar) view.findViewById(R.id.note_seekbar);
        topbar_title = topbar_editNotes.getTitle();
        Intent intent = this.getIntent();
        from = intent.getStringExtra("from");
        content = intent.getStringExtra("content");
        id = intent.getStringExtra("id");
        type = intent.getIntExtra("type", 0);
        if (null != from && "add".equals(from)) {
            // Title choice: type 0 gives the "normal" string, 1 gives the "week" string, and every
            // other value, such as 2 or -1, gives the "month" string.
            if (type == 0) {
                topbar_title.setText(getResources().getString(R.string.add_normal));
            } else if (type == 1) {
                topbar_title.setText(getResources().getString(R.string.add_week));
            } else {
                topbar_title.setText(getResources().getString(R.string.add_month));
            }

        } else if (null != from && "edit".equals(from)) {
            if (type == 0) {
                topbar_title.setText(getResources().getString(R.string.update_normal));
            } else if (type == 1) {
                topbar_title.setText(getResources().getString(R.string.update_week));
            } else {
                topbar_title.setText(getResources().getString(R.string.update_month));
            }
            // Only edit mode fills the editor with the content passed in. Add mode starts empty.
            edit_content.setText("" + content);
        }
    }

    /**
     * 提交笔记（新增或修改）
     *
     * @param url
     * @param params
     */
    public void commitDataToService(final String url, final HashMap<String, String> params) {
        // Progress dialog 0 is shown here and removed in onFinish, which runs after either
        // onSuccess or onFailure.
        this.showDialog(0);
        RequestParams requestParams = new RequestParams(params);
        requestParams.put("skey", MethodUtil.readSkey(this));
        HttpUtil.post(url, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response != null) {
                        // Edit mode and add mode read different reply shapes. Edit reads a
                        // top-level "res" and "msg". Add reads "returnCode" inside a nested
                        // "result" object.
                        if (from.equals("edit")) {
                            // If the edit reply has no "res", nothing is shown and the screen
                            // stays open.
                            if (!response.isNull("res")) {
                                int res = response.getInt("res");
                                String msg = response.getString("msg");
                                ToastUtil.showShortMessage(NotesEditActivty.this, msg);
                                //修改成功
                                if (res == 0) {
                                    //成功
                                    backAction();
                                } else if (res == -1) {
                                    //错误
                                    ToastUtil.showShortMessage(NotesEditActivty.this, msg);
                                } else if (res == -2) {
                                    //skey错误
                                    if (MethodUtil.getSkeyFromService(NotesEditActivty.this)) {
                                        //重新发出请求
                                        commitDataToService(url, params);
                                    }
                                }
                            }
                        } else {
                            // Both a success and an "already exists" code close the screen through
                            // backAction. Any other code only shows a failure toast, so the user
                            // can try again.
                            int returnCode = response.getJSONObject("result").getInt("returnCode");
                            if (returnCode == RETURNCODE_SUCCESS) {
                                ToastUtil.showShortMessage(NotesEditActivty.this, "新增成功!");
                                backAction();
                            } else if (returnCode == RETURNCODE_DATE_ISEXISTS) {
                                ToastUtil.showShortMessage(NotesEditActivty.this, "记录已存在，请勿重新添加!");
                                backAction();
                            } else {
                                ToastUtil.showShortMessage(NotesEditActivty.this, "新增失败!!");
                            }
                        }
                    } else {
                        ToastUtil.showShortMessage(NotesEditActivty.this, getResources().getString(R.string.request_failure));
                    }

                } catch (Exception e) {
                    // Parse errors, for example a reply without "result", are only logged, and the
                    // user sees no message.
                    MyLogger.getLogger(NotesActivity.class.getName()).e(e.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable e) {
                ToastUtil.showShortMessage(NotesEditActivty.this, getResources().getString(R.string.request_failure));
            }

            @Override
            public void onFinish() {
                // The dialog is removed before calling super, on success and on failure alike.
                removeDialog(0);
                super.onFinish();
            }
        });
    }

    /**
     * 设置监听
     */
    public void setlisener() {
        leftBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backAction();
            }
        });
        btn_commit.setOnClickListener(this);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Font size is set only when the thumb is released: progress + 15, so progress 5
                // gives 20. The single-argument setTextSize uses scaled-pixel units.
                edit_content.setTextSize(seekbar.getProgress() + 15);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key also goes through backAction, so it opens NotesActivity with the current
        // type instead of just closing this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backAction();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 返回按钮
     */
    public void backAction() {
        // A new NotesActivity is started rather than returning to an earlier one. finish then
        // removes this editor from the back stack.
        Intent intent = new Intent(this, NotesActivity.class);
        intent.putExtra("type", type);
        startActivity(intent);
        finish();
    }
}
