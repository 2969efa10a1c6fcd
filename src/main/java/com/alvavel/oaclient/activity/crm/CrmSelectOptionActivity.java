/*
 * Lets the user pick one value for a single form field from options the server supplies, and saves
 * the pick at once. getView reads the caller's extras (current value, record id, title, field
 * name, form code and option set name), builds the list and then fetches the options. The adapter
 * shares options and isSelectedMap with this activity, so filling them and calling
 * notifyDataSetChanged redraws the rows. When the adapter reports a checked option, saveByFormCode
 * sends it to the edit endpoint; on success the option's name and value go back to the caller with
 * result code 1000 and the screen closes.
 */
package com.alvavel.oaclient.activity.crm;

import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.crm.CrmSelectOptionAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.crm.SelectOption;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CrmSelectOptionActivity extends BaseActivity{

	private TopBar topbar_select_option;
	private Button leftBtn;
	private TextView titleTv;
	private ListView select_option_list;
	private String selectedValue;
	private CrmSelectOptionAdapter selectOptionAdapter;
	private List<SelectOption> options;
	/**
	 * Shared with the adapter by reference; keys are row positions, values whether that row is
	 * checked.
	 */
	private HashMap<Integer, Boolean> isSelectedMap = new HashMap<Integer, Boolean>();
	/**
	 * The incoming intent, reused as the result intent, so extras the caller sent are returned
	 * along with the choice.
	 */
	private Intent data;
	private String result;
	private int result_code = 1000;//修改字段提交的返回值
	private String fieldName;
	private long cusId;
	private String formCode;
	private String title;
	/**
	 * Sent as "codes" and also used to build the JSON key of the option array.
	 */
	private String selectName;
	
	@Override
	public View getView() {
		View contentView = getLayoutInflater().inflate(R.layout.activity_crm_select_option, null);
		data = getIntent();
		// May be null when the caller sends no current value; the checking loop allows for that.
		selectedValue = data.getStringExtra("selectedValue");
		cusId = data.getLongExtra("id", 0);
		title = data.getStringExtra("title");
		fieldName = data.getStringExtra("fieldName");
		formCode = data.getStringExtra("formCode");
		selectName = data.getStringExtra("selectName");
		
		findViewById(contentView);
		setListener();
		initColumnDate();
		return contentView;
	}
	
	public void findViewById(View contentView) {
		
		topbar_select_option = (TopBar) contentView.findViewById(R.id.topbar_select_option);
		leftBtn = topbar_select_option.getLeftBtn();
		
		titleTv = topbar_select_option.getTitle();
		titleTv.setText(title);
		
		select_option_list = (ListView) contentView.findViewById(R.id.select_option_list);
		if (options == null) {
			options = new ArrayList<SelectOption>();
		}
		// The adapter exists before any option arrives, so setListener can run next and the
		// response only needs a notify.
		selectOptionAdapter = new CrmSelectOptionAdapter(this, options, isSelectedMap);
		select_option_list.setAdapter(selectOptionAdapter);
	}
	
	private void setListener() {
		selectOptionAdapter.setMyOnCheckedChangeListener(new CrmSelectOptionAdapter.MyOnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(SelectOption selectOption) {
				saveByFormCode(selectOption);

			}
		});
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				backAction();
			}
		});
	}
	public void backAction() {
		// Back returns -1 with no data, unlike a saved choice, which returns result_code with
		// data.
		setResult(-1, null);
		finish();
		// Called after finish so the close uses these animations.
		overridePendingTransition(R.anim.settingswindow_in_anim, R.anim.settingswindow_out_anim);
	}
	public void initColumnDate() {
		RequestParams params = new RequestParams();
		params.put("skey", MethodUtil.readSkey(this));
		params.put("codes", selectName);
		String url = MethodUtil.readWebUrl(this) + "/public/android/visual/basicOption";
		HttpUtil.get(url, params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject data) {
				try {
					if (data != null) {
						if (!data.isNull("res")) {
							int res = data.getInt("res");
							if (res == 0) {
								JSONObject jsonObject = data.getJSONObject("result");
								Type type = new TypeToken<List<SelectOption>>() {}.getType();
								Gson gson = new Gson();
								// With selectName "level" the array is read from
								// "levelSelectOptions".
								List<SelectOption> optionList = gson.fromJson(jsonObject.getJSONArray(selectName+"SelectOptions").toString(), type);
								// A null or empty array adds nothing, yet the loop below still
								// marks any rows already present.
								if (optionList != null && optionList.size() > 0) {
									options.addAll(optionList);
								}
								SelectOption option;
								// Map keys are list positions. Every row gets an entry; with a null or
								// blank selectedValue no option starts checked.
								for (int i = 0; i < options.size(); i++) {
									option = options.get(i);
									// Compared by value, so every option whose value equals
									// selectedValue is marked checked.
									if (selectedValue != null && !selectedValue.trim().equals("")
											&& option.getValue().equals(selectedValue)) {
										isSelectedMap.put(i, true);
									} else {
										isSelectedMap.put(i, false);
									}
								}
								selectOptionAdapter.notifyDataSetChanged();
							} else if (res == -1) {
								Toast.makeText(CrmSelectOptionActivity.this, "服务器忙,请求失败", Toast.LENGTH_SHORT).show();
							} else if (res == -2) {
								// Asks for a new skey; this request is not sent again here.
								MethodUtil.getSkeyFromService(CrmSelectOptionActivity.this);
							}
						}
					}
				} catch (Exception e) {
					// Parse errors are only logged; the list stays as it was.
					Log.e("hck", e.toString());
				}
			}
			@Override
			public void onFailure(Throwable arg2) {
				Toast.makeText(CrmSelectOptionActivity.this, "服务器请求失败 ，请重新请求！", Toast.LENGTH_LONG).show();
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN){
			backAction();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void saveByFormCode(final SelectOption selectOption) {

		RequestParams params = new RequestParams();
		params.put("skey", MethodUtil.readSkey(this));
		params.put("formCode", formCode);
		params.put("id", String.valueOf(cusId));
		// With fieldName "status" the parameter name is fieldsMap['status'], holding the option's
		// value.
		params.put("fieldsMap['"+fieldName+"']", selectOption.getValue());
		
		
		String url = MethodUtil.readWebUrl(this) + "/public/android/visual/editModule";
		// GET request; the record is picked by formCode and id.
		HttpUtil.get(url, params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject data) {
				try {
					if (data != null) {
						if (!data.isNull("res")) {
							int res = data.getInt("res");
							if (res == 0) {
								// The name and value are added to the caller's own intent before
								// it is returned.
								CrmSelectOptionActivity.this.data.putExtra("selectedName", selectOption.getName());
								CrmSelectOptionActivity.this.data.putExtra("selectedValue", selectOption.getValue());
								// Only res 0 closes the screen; any other res leaves it open with
								// no message.
								setResult(result_code, CrmSelectOptionActivity.this.data);
								finish();
								overridePendingTransition(R.anim.settingswindow_in_anim, R.anim.settingswindow_out_anim);
							}
						}
					}
				} catch (Exception e) {
					Log.e("hck", e.toString());
				}
			}
			@Override
			public void onFailure(Throwable arg2) {
				Toast.makeText(CrmSelectOptionActivity.this, "服务器请求失败 ，请重新请求！", Toast.LENGTH_LONG).show();
			}
		});
	
	}
}
