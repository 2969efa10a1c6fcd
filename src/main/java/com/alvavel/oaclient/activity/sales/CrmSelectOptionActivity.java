/*
 * Lets the user pick one value for a single field of a form record. The launching intent supplies
 * the record id, form code, field name, title, current value and option set name. The options are
 * fetched by posting that name as "codes" and are shown through SelectOptionAdapter, which reports
 * selection to OptionSelectListener. saveOption posts a chosen value back to the generic module
 * edit endpoint. Leaving returns RESULT_OK with no data and plays the settings window animation.
 */
package com.alvavel.oaclient.activity.sales;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.BaseActivity;
import com.alvavel.oaclient.adapter.sales.SelectOptionAdapter;
import com.alvavel.oaclient.bean.sales.SelectOption;
import com.alvavel.oaclient.http.HttpUtil;
import com.alvavel.oaclient.util.Global;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CrmSelectOptionActivity extends BaseActivity{

	private TopBar topBar; //标题栏
	private ImageButton leftButton; //返回键
	
	String selectedValue; //选中值，用于设置选中项
	
	Intent intent;
	private TextView titleView; //标题栏标题
	private String title; //标题栏标题值
	
	String selectName;
	
	private long recordId;
	private String fieldName; //字段名称
	private String formCode; //表单编号
	private ListView optionList;
	SelectOptionAdapter adapter;
	List<SelectOption> options;
	/**
	 * Passed to the adapter in findViewById along with options.
	 */
	HashMap<Integer,Boolean> selectedItems = new HashMap<Integer,Boolean>();
	/**
	 * Updates only one field. The value goes under the key fieldsMap['name'], so a fieldName of
	 * "status" sends fieldsMap['status'], together with the record id and form code.
	 * SelectOptionSaveCallback also receives the option.
	 */
	final void saveOption(final SelectOption option) {
		String url = Global.getRootUrl(this) + "/public/android/visual/editModule";
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
    	params.put("skey", Global.getSkey(this));
    	params.put("formCode", formCode);
    	
    	params.put("id", String.valueOf(recordId));
    	params.put("fieldsMap['" + fieldName + "']", option.getValue());
		HttpUtil.post(url, params, new SelectOptionSaveCallback(this, option));
		
	}
	int requestCode = 1000;
	
	private void setListeners() {
        adapter.setOnSelectListener(new OptionSelectListener(this));
        
        leftButton.setOnClickListener(new SelectOptionBackListener(this));
	}
	
	@Override
	public View onCreateView() {
		View contentView = getLayoutInflater().inflate(R.layout.activity_crm_select_option, null);
		
		intent = getIntent();
		selectedValue = intent.getStringExtra("selectedValue");
		// Defaults to 0 when no "id" extra is given; saveOption sends this value as the record id.
		recordId = intent.getLongExtra("id", 0);
		title = intent.getStringExtra("title");
		fieldName = intent.getStringExtra("fieldName");
		formCode = intent.getStringExtra("formCode");
		selectName = intent.getStringExtra("selectName");
		
		// Must run before setListeners, which registers a listener on the adapter created here.
		findViewById(contentView);	
		setListeners();
		loadOptions();
		
		return contentView;
	}
	
    /**
     * 返回上一界面
     */
    public void goBack() {
		// Only RESULT_OK is returned; no data Intent goes back to the caller.
		setResult(Activity.RESULT_OK, null);
        finish();
        // Called right after finish so the exit uses these animations instead of the default
        // transition.
        overridePendingTransition(R.anim.settingswindow_in_anim, R.anim.settingswindow_out_anim);
	}
	
	public void loadOptions() {
		String url = Global.getRootUrl(this) + "/public/android/visual/basicOption";
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        params.put("skey", Global.getSkey(this));
        // selectName decides which option set the server returns.
        params.put("codes", selectName);
        HttpUtil.post(url, params, new BasicOptionCallback(this));
    }
	
    public void findViewById(View contentView) {
    	topBar = (TopBar) contentView.findViewById(R.id.topbar_select_option);
    	leftButton = topBar.getLeftBtn(); 
    	
    	titleView = topBar.getTitle();
    	titleView.setText(title);

    	optionList = (ListView) contentView.findViewById(R.id.select_option_list);
    	
    	// Starts as an empty list so the adapter has something to bind before any options load.
    	if(options==null) options = new ArrayList<SelectOption>();

        adapter = new SelectOptionAdapter(this, options, selectedItems);
        optionList.setAdapter(adapter);
    }

    /**按返回键时返回上一界面**/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
    		goBack();
    	}
	    return super.onKeyDown(keyCode, event);
	}
}
