/*
 * Lets the user pick one option for a form field. The options are copied from the field into the
 * list, and isSelectedMap marks each position whose value equals the field's current value, which
 * ModuleOptionAdapter uses to show the check. Picking an option through the adapter callback
 * writes its value and name into the field and returns the field at once. Each change in the
 * search box builds a filtered list, a new selection map and a new adapter. Back returns RESULT_OK
 * with no data.
 */
package com.alvavel.oaclient.activity.visual;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.visual.ModuleOptionAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.crm.SelectOption;
import com.alvavel.oaclient.bean.visual.VisualFields;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModuleOptionActivity extends BaseActivity {

    private TopBar topbar_select_option;
    private TextView titleTv;
    private Button leftBtn;
    private List<SelectOption> options;
    private VisualFields field;
    private ListView select_option_list;
    private ModuleOptionAdapter moduleOptionAdapter;
    /**
     * Keys are positions in the list the current adapter shows, so the map is rebuilt whenever
     * that list changes.
     */
    private HashMap<Integer, Boolean> isSelectedMap = new HashMap<Integer, Boolean>();
    private Intent data;
    private String title;
    /**
     * The value when the screen opened; used to mark the checked option and never updated
     * afterwards.
     */
    private String selectedValue;
    private LinearLayout searchLinear;
    private EditText searchEditText;

    @Override
    public View getView() {
        View mContentView = this.getLayoutInflater().inflate(R.layout.activity_module_select_option, null);
        data = getIntent();
        field = (VisualFields) data.getSerializableExtra("com.alvavel.oaclient.bean.visual.VisualFields");
        selectedValue = field.getValue();
        if (options == null)
            options = new ArrayList<SelectOption>();
        // This local list shadows the field; this.options is the list the adapter shows.
        List<SelectOption> options = field.getOptions();
        if (options != null && options.size() > 0) {
            this.options.addAll(options);

            for (int i = 0; i < this.options.size(); i++) {
                SelectOption so = this.options.get(i);
                // A null or blank current value leaves every option unchecked; if several options
                // share the value, all of them are marked.
                if (selectedValue != null && !selectedValue.trim().equals("")) {
                    if (so.getValue().equals(selectedValue)) {
                        isSelectedMap.put(i, true);

                    } else {
                        isSelectedMap.put(i, false);
                    }

                } else {
                    isSelectedMap.put(i, false);
                }
            }
        }
        title = field.getTitle();
        findViewById(mContentView);
        setListener();

        return mContentView;
    }

    public void findViewById(View mContentView) {

        searchLinear = (LinearLayout) mContentView.findViewById(R.id.module_search);
        searchEditText = (EditText) searchLinear.findViewById(R.id.pro_search_content);

        topbar_select_option = (TopBar) mContentView.findViewById(R.id.topbar_select_option_module);
        leftBtn = topbar_select_option.getLeftBtn();

        titleTv = topbar_select_option.getTitle();
        titleTv.setText(title);
        select_option_list = (ListView) mContentView.findViewById(R.id.select_option_list_module);
        if (options == null) {
            options = new ArrayList<SelectOption>();
        }

        moduleOptionAdapter = new ModuleOptionAdapter(this, options, isSelectedMap);
        select_option_list.setAdapter(moduleOptionAdapter);
    }

    private void setListener() {
        searchEditText.addTextChangedListener(new Watcher());

        moduleOptionAdapter.setMyOnCheckedChangeListener(new ModuleOptionAdapter.MyOnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SelectOption so) {
                // Choosing an option saves and closes the screen immediately.
                saveByFormCode(so);
            }
        });

        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backAction();
            }
        });
    }

    public void backAction() {
        // Leaving without a choice reports RESULT_OK with no data, so callers check the data
        // rather than the result code.
        setResult(RESULT_OK, null);
        finish();
        overridePendingTransition(R.anim.settingswindow_in_anim,
                R.anim.settingswindow_out_anim);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            backAction();
        }
        return super.onKeyDown(keyCode, event);
    }


    private void saveByFormCode(SelectOption so) {
        if (field != null) {
            // The option's value and its display name both go into the field.
            field.setValue(so.getValue());
            field.setText(so.getName());
            Bundle b = new Bundle();
            // Returned under the key the field arrived under, which the callers read.
            b.putSerializable("com.alvavel.oaclient.bean.visual.VisualFields", field);
            data.putExtras(b);
            setResult(RESULT_OK, data);
            finish();
            overridePendingTransition(R.anim.settingswindow_in_anim,
                    R.anim.settingswindow_out_anim);
        }
    }

    class Watcher implements TextWatcher {


        @Override
        public void afterTextChanged(Editable arg0) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // search text is matched literally, not as a regular expression
            Pattern pattern = Pattern.compile(Pattern.quote(s.toString()));
            List<SelectOption> newOptions = new ArrayList<SelectOption>();
            int size = options == null ? 0 : options.size();
            for (int i = 0; i < size; i++) {
                SelectOption so = options.get(i);
                Matcher m = pattern.matcher(so.getName());
                if (m.find()) {
                    newOptions.add(so);
                }
            }

            // Keys follow positions in the filtered list, e.g. a selected option at 4 that lands
            // at 1 after filtering is marked under key 1.
            HashMap<Integer, Boolean> newIsSelectedMap = new HashMap<Integer, Boolean>();
            for (int i = 0; i < newOptions.size(); i++) {
                SelectOption so = newOptions.get(i);
                if (selectedValue != null && !selectedValue.trim().equals("")) {
                    if (so.getValue().equals(selectedValue)) {
                        newIsSelectedMap.put(i, true);

                    } else {
                        newIsSelectedMap.put(i, false);
                    }

                } else {
                    newIsSelectedMap.put(i, false);
                }
            }

            // A new adapter is built on every change, so the selection listener must be attached
            // again, or picks made from a filtered list would not return anything.
            moduleOptionAdapter = new ModuleOptionAdapter(ModuleOptionActivity.this, newOptions, newIsSelectedMap);

            moduleOptionAdapter.setMyOnCheckedChangeListener(new ModuleOptionAdapter.MyOnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(SelectOption so) {
                    saveByFormCode(so);
                }
            });
            select_option_list.setAdapter(moduleOptionAdapter);
        }
    }
}
