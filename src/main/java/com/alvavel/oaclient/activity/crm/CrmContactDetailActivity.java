/*
 * Shows one CRM contact's details and its paged list of actions. The contact and optional customer
 * ids come from the launching intent; views are located, listeners attached, and then the first
 * page is requested from the contactDetail endpoint. Each successful reply refreshes the header
 * name and counts, appends that page's actions to the shared actions list, and rebinds the list
 * view. Pull-to-refresh asks for the next page until the list holds total items. Each navigation
 * button starts another activity and finishes this one, passing cusId along when it is non-zero.
 */
package com.alvavel.oaclient.activity.crm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.bpa.ui.widget.crmlistview.ContactListView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.visual.ModuleInitActivity;
import com.alvavel.oaclient.activity.visual.VisualAttachActivity;
import com.alvavel.oaclient.adapter.crm.CrmActionAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.crm.Action;
import com.alvavel.oaclient.bean.crm.Contact;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 联系人详情Activity
 * 
 * 
 */
public class CrmContactDetailActivity extends BaseActivity {
	/**
	 * Both ids default to 0 when the intent lacks them, and the branches below treat 0 as "not
	 * given".
	 */
	private long cusId, contactId;
	private LinearLayout headView, attLinear;
	private ContactListView actionListView;
	private List<Action> actions;
	private CrmActionAdapter actionAdapter;
	private TopBar topbar_contact_detail;
	private Button leftBtn, rightBtn;
	private TextView actionCountTv, attachCountTv, contactNameTv;
	private int actionCount, attachCount;//行动数量与附件数量
	/**
	 * Page requested by the next call to initDate; starts at 1 and never drops below it.
	 */
	private int pagenum = 1;
	/**
	 * Total action count reported by the server; comparing it with actions.size() decides whether
	 * another page exists.
	 */
	private int total = 0;// 总记录数
	private Contact contact;
	private ImageButton contactDetail;

	@Override
	public View getView() {
		// The ids must be read before initDate builds its request, and findViewById must run
		// before setListener because the listeners attach to the views it finds.
		View view = getLayoutInflater().inflate(
				R.layout.activity_crm_contact_detail, null);
		Intent intent = getIntent();
		contactId = intent.getLongExtra("contactId", 0);
		cusId = intent.getLongExtra("cusId", 0);
		// The list is created only when null because every reply appends to it rather than
		// replacing it.
		if (actions == null) {
			actions = new ArrayList<Action>();
		}
		findViewById(view);
		setListener();
		initDate();
		return view;
	}

	public void setListener() {
		contactDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent _intent = new Intent(CrmContactDetailActivity.this,
						ModuleInitActivity.class);
				Bundle bundle = new Bundle();
				// The customer relation is sent only when this screen was opened for a known
				// customer.
				if (cusId != 0) {
					bundle.putLong("relate_id", cusId);
					bundle.putString("relate_name", "cusId");
				}
				bundle.putLong("id", contactId);
				bundle.putString("id_name", "contactId");
				bundle.putString("formCode", "sales_linkman");
				// SAVE opens the existing contact record in the sales_linkman form, while the
				// add-action button below uses INSERT on a different form.
				bundle.putInt("operation", Constant.SAVE);
				bundle.putString("title", getResources().getString(R.string.crm_contact_detail_info));
				_intent.putExtras(bundle);
				startActivity(_intent);
				finish();
			}
		});
		attLinear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent _intent = new Intent(CrmContactDetailActivity.this,
						VisualAttachActivity.class);
				_intent.putExtra("id", contactId);
				_intent.putExtra("id_name", "contactId");
				_intent.putExtra("formCode", "sales_linkman");
				if (cusId != 0) {
					_intent.putExtra("relate_id", cusId);
					_intent.putExtra("relate_name", "cusId");
				}
				startActivity(_intent);
				finish();
			}
		});

		actionListView
				.setonRefreshListener(new ContactListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// When everything is loaded no request is sent; a background task waits
						// 500 ms and then closes the refresh indicator. For example, with total 25
						// and 25 actions held, pulling again only shows the spinner briefly.
						if (actions.size() >= total) {
							new AsyncTask<Void, Void, Void>() {
								@Override
								protected Void doInBackground(Void... params) {
									try {
										Thread.sleep(500);
									} catch (Exception e) {
										e.printStackTrace();
									}
									return null;
								}

								@Override
								protected void onPostExecute(Void result) {
									actionListView.onRefreshComplete();
								}
							}.execute(null, null, null);
							return;
						} else {
							// The page number advances before the request is sent. A failed or
							// unparsable reply steps it back.
							pagenum++;
							initDate();
						}
					}
				});

		leftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backAction();
			}
		});

		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent _intent = new Intent(CrmContactDetailActivity.this,
						ModuleInitActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("operation", Constant.INSERT);
				bundle.putString("formCode", "day_lxr");
				bundle.putString("title", getResources().getString(R.string.crm_add_action));
				if(contactId!=0){
					bundle.putLong("cws_id", contactId);
					bundle.putString("cws_id_name", "contactId");
				}
				if(cusId!=0){
					bundle.putLong("relate_id", cusId);
					bundle.putString("relate_name", "cusId");
				}
				_intent.putExtras(bundle);
				startActivity(_intent);
				finish();
			}
		});
	}

	public void findViewById(View v) {
		actionListView = (ContactListView) v
				.findViewById(R.id.crm_contact_action_list);
		// The header is owned by the list widget, so the name, counts and detail button are looked
		// up inside it rather than in the activity layout.
		headView = actionListView.headView;
		topbar_contact_detail = (TopBar)v.findViewById(R.id.topbar_contact_detail);
		leftBtn = topbar_contact_detail.getLeftBtn();
		contactNameTv = (TextView) headView
				.findViewById(R.id.contact_detail_name);
		contactDetail = (ImageButton) headView.findViewById(R.id.contact_detail);
		rightBtn = topbar_contact_detail.getRightBtn();
		actionCountTv = (TextView) headView.findViewById(R.id.contact_action_count);
		attachCountTv = (TextView) headView.findViewById(R.id.contact_attach_count);
		attLinear = (LinearLayout) headView.findViewById(R.id.contact_attach_linear);
	}

	/**
	 * Leaving always reopens the contact list for the same customer instead of returning to
	 * whatever screen came before.
	 */
	public void backAction() {
		Intent intent = new Intent(this, CrmContactActivity.class);
		intent.putExtra("cusId", cusId);
		startActivity(intent);
		finish();
	}

	/**
	 * Fetches page pagenum for this contact, using the stored session key and server address, and
	 * merges the reply into the screen.
	 */
	public void initDate() {
		RequestParams params = new RequestParams();
		params.put("pagenum", String.valueOf(pagenum));
		params.put("skey", MethodUtil.readSkey(this));
		params.put("contactId", String.valueOf(contactId));
		HttpUtil.get(
				MethodUtil.readWebUrl(this) + "/public/android/sales/contactDetail",
				params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject json) {
						try {
							// Only res equal to 0 counts as success; a missing or other res just
							// steps the page back.
							if (json != null
									&& !json.isNull("res")
									&& json.getInt("res") == 0) {
								JSONObject jsonObject = json
										.getJSONObject("result");
								// total is read from the top level of the reply, while the counts,
								// contact and actions come from the nested result object.
								total = json.getInt("total");
								attachCount = jsonObject.getInt("attachCount");
								actionCount = jsonObject.getInt("actionCount");
								actionCountTv.setText(String.valueOf(actionCount));
								attachCountTv.setText(String.valueOf(attachCount));
								Gson gson = new Gson();
								contact = gson.fromJson(jsonObject
										.getJSONObject("contact").toString(),
										Contact.class);
								contactNameTv.setText(contact.getName());
								Type type = new TypeToken<List<Action>>() {
								}.getType();
								List<Action> ac = gson.fromJson(jsonObject
										.getJSONArray("actions").toString(), type);
								// Appending keeps earlier pages, so page 2's rows follow page 1's.
								actions.addAll(ac);
								// With no customer the adapter is keyed on the contact alone;
								// otherwise it is keyed on the customer, with the contact passed
								// as a second id.
								if(cusId==0){
									actionAdapter = new CrmActionAdapter(CrmContactDetailActivity.this,
											actions, contactId, "contactId",0,null);
								}else {
									actionAdapter = new CrmActionAdapter(CrmContactDetailActivity.this,
											actions, cusId, "cusId",contactId,"contactId");
								}

								// A new adapter over the same growing list is set after every
								// page.
								actionListView.setAdapter(actionAdapter);
								actionListView.onRefreshComplete();
							} else if (pagenum > 1) {
								pagenum--;
							}
						} catch (Exception e) {
							Log.e("hck", e.toString());
							if (pagenum > 1) {
								pagenum--;
							}
							actionListView.onRefreshComplete();
							Toast.makeText(CrmContactDetailActivity.this,
									"服务器请求失败 ，请重新请求！", Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onFailure(Throwable e) {
						// If page 3 fails, pagenum returns to 2 and the next pull asks for page 3
						// again.
						if (pagenum > 1) {
							pagenum--;
						}
						actionListView.onRefreshComplete();
						Toast.makeText(CrmContactDetailActivity.this,
								"服务器请求失败 ，请重新请求！", Toast.LENGTH_LONG).show();
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the key-down half of the back press opens the contact list; the event is still
		// passed to the base class afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			backAction();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}
}
