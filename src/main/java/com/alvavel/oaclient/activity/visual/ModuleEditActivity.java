/*
 * Edits the text value of one form field: it reads a VisualFields from the intent, shows its title
 * and current value, and the right button returns the field with the typed value under the same
 * extra key. The left button finishes with RESULT_OK and no data, so callers tell the two apart by
 * whether data is present.
 */
package com.alvavel.oaclient.activity.visual;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.visual.VisualFields;

public class ModuleEditActivity extends BaseActivity {

    private Intent data;
    private Button leftBtn;
    private Button rightBtn;
    private EditText fieldEdit;
    private VisualFields field;
    private TextView title;
    private TopBar topbar_salesEdit;

    @Override
    public View getView() {
        View mContentView = this.getLayoutInflater().inflate(R.layout.field_edittext, null);
        data = getIntent();
        field = (VisualFields) data
                .getSerializableExtra("com.alvavel.oaclient.bean.visual.VisualFields");

        findViewById(mContentView);
        return mContentView;
    }

    public void findViewById(View mContentView) {
        fieldEdit = (EditText) mContentView.findViewById(R.id.field_edit);
        topbar_salesEdit = (TopBar) mContentView
                .findViewById(R.id.topbar_salesEdit);
        leftBtn = topbar_salesEdit.getLeftBtn();
        rightBtn = topbar_salesEdit.getRightBtn();
        // Tags 1 and 2 choose the save and cancel branches in MyClickListener.
        rightBtn.setTag(1);
        title = topbar_salesEdit.getTitle();
        String type = field.getType();
        // A textarea field, either directly or as a macro whose macroType is textarea, gets a
        // minimum height of 150 pixels; every other type keeps the default.
        if (type != null && !type.trim().equals("")) {
            if (type.equals("macro")) {
                String macroType = field.getMacroType();
                if (macroType != null && !macroType.trim().equals("")
                        && macroType.equals("textarea")) {
                    fieldEdit.setMinHeight(150);
                }
            } else if (type.equals("textarea")) {
                fieldEdit.setMinHeight(150);
            }
        }
        fieldEdit.setText(field.getValue());
        title.setText(field.getTitle());
        fieldEdit.setText(field.getValue());
        // Each button has its own listener instance; the switch on the tag decides what it does.
        rightBtn.setOnClickListener(new MyClickListener());
        leftBtn.setOnClickListener(new MyClickListener());
        leftBtn.setTag(2);
    }

    class MyClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int tag = (Integer) v.getTag();
            switch (tag) {
                case 1:
                    // With no field there is nothing to return, so the screen stays open.
                    if (field != null) {
                        String value = fieldEdit.getText().toString();
                        field.setValue(value);
                        Bundle b = new Bundle();
                        b.putSerializable("com.alvavel.oaclient.bean.visual.VisualFields", field);
                        // The launching intent is reused as the result.
                        data.putExtras(b);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                    break;
                case 2:
                    // Cancel still reports RESULT_OK but with no data.
                    setResult(RESULT_OK, null);
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

}
