/*
 * Lets the user tick the people to return to and, on confirmation, stores the ticked ids in the
 * caller's map under the key "returnId". The constructor builds the view at once: one CheckBox per
 * user in list order, then a row holding the confirm and cancel buttons. Each CheckBox listener
 * adds or removes its user's id in the shared ids list. The confirm button puts that list into the
 * map by reference.
 */
package com.alvavel.bpa.commonutils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 选择返回人对话框
 */

public class ReturnUserDialog extends Dialog {

    private Context mContext;
    private List<com.alvavel.oaclient.bean.User> users;

    /**
     * Caller-owned map that receives the result; cancelling leaves it untouched.
     */
    private HashMap<String, ArrayList<String>> map;
    private ArrayList<String> ids;
    private String id = "";

    public ReturnUserDialog(Context mContext, List<com.alvavel.oaclient.bean.User> users, HashMap<String, ArrayList<String>> map) {
        super(mContext);
        this.mContext = mContext;
        this.users = users;
        this.map = map;
        creatView();
    }

    private void creatView() {
        setTitle("请选择要返回给的人：");
        LinearLayout.LayoutParams wrap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams match = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        match.weight = 1;
        LinearLayout edit_user = new LinearLayout(mContext);
        edit_user.setOrientation(LinearLayout.VERTICAL);
        edit_user.setLayoutParams(wrap);

        ids = new ArrayList<>();
        for (int i = 0; i < users.size(); i++) {
            final com.alvavel.oaclient.bean.User user = users.get(i);
            CheckBox checkBox = new CheckBox(mContext);
            checkBox.setTextColor(mContext.getResources().getColor(R.color.gray_33));
            // The label joins the user's action title and name with a full-width colon.
            checkBox.setText(user.getActionTitle() + "：" + user.getName());
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Ids are added in the order the boxes are ticked. ArrayList.remove drops
                        // only the first matching entry, so if two users share an id, unticking
                        // one removes a single copy.
                        ids.add(user.getId());
                    } else {
                        ids.remove(user.getId());
                    }
                }
            });
            edit_user.addView(checkBox);
        }

        LinearLayout ln_btn = new LinearLayout(mContext);
        ln_btn.setOrientation(LinearLayout.HORIZONTAL);
        ln_btn.setLayoutParams(match);
        Button btn_ok = new Button(mContext);
        btn_ok.setText("确定");
        // This runs once while the view is built, before any box can have been ticked.
        if (ids.isEmpty()) {
            btn_ok.setClickable(false);
        } else btn_ok.setClickable(true);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same list object is stored, so later changes to ids show in the map. Any
                // existing "returnId" entry is replaced.
                map.put("returnId",ids);
                dismiss();
            }
        });
        btn_ok.setLayoutParams(match);
        Button btn_cancle = new Button(mContext);
        btn_cancle.setText("取消");
        btn_cancle.setLayoutParams(match);
        btn_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ln_btn.addView(btn_ok);
        ln_btn.addView(btn_cancle);

        edit_user.addView(ln_btn);

        setContentView(edit_user);
    }

}
