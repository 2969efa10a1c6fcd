/*
 * Shows the outbox as a paged, searchable mail list loaded from the server, with single and batch
 * deletion and a link to each mail's detail screen. getView builds the widgets, wires the
 * listeners and then calls getData. getData posts the page and search parameters and appends the
 * parsed Mail objects to the mails list, which the adapter shares. The fields pagenum, op,
 * spinnerStr and what carry the current query between calls, so search, refresh and load-more set
 * or advance them before calling getData. Batch mode switches cbshow and the adapter's index-keyed
 * selection map, which deleteMail reads to build its id list.
 */
package com.alvavel.oaclient.activity.message;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.bpa.ui.widget.CustomDialog;
import com.alvavel.bpa.ui.widget.SlidingLinearLayout;
import com.alvavel.bpa.ui.widget.autoload.XListView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.message.MailListAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.Mail;
import com.alvavel.oaclient.bean.MailDetail;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OutBoxActivity extends BaseActivity {
	/**
	 * Bundle key under which getDetailData stores mailDetail for the detail screen.
	 */
	public static final String SER_KEY = "com.alvavel.oaclient.mailbox";

	private LinearLayout batch_linear, mail_no_data;
	private TextView select_all, deleteTv;
	private Button leftBtnBack, btn_commit;
	private EditText edit_input;
	private TopBar topbar_inbox;
	private TextView topbar_title;
	private Button rightBtn; // 批量删除

	private Spinner spinner;
	private MailListAdapter adapter;
	private XListView mailListview;
	private SlidingLinearLayout mail_list_linear;
	private Handler mHandler;

	private List<Mail> mails = new ArrayList<Mail>();
	/**
	 * pagenum starts at 1 and is sent with every list request; total is the server's total count,
	 * which onLoadMore compares with mails.size().
	 */
	private int pagenum = 1, total;
	/**
	 * Page size sent as the pagesize parameter, so each successful load appends at most this many
	 * mails unless the server returns more.
	 */
	private static int pagesize = 10;

	/**
	 * Labels shown in the spinner; condStr keeps the chosen label, and search maps it to "title"
	 * or "content".
	 */
	private String[] cond = { "标题", "内容" };
	private String condStr;

	/**
	 * cbshow decides whether the adapter shows checkboxes; it is true only while batch delete mode
	 * is on.
	 */
	private boolean cbshow = false,isSys; // 隐藏多选框
	private Map<String, Object> detailmap;

	/**
	 * Holds the Mail objects sent in the last delete request, so that a successful response can
	 * remove exactly those objects from mails.
	 */
	private List<Mail> itemPosition; // 待删除的条目
	/**
	 * Sent as the op, what and cond parameters; all three empty means a plain unfiltered listing,
	 * and op "search" turns filtering on.
	 */
	private String op = "", what = "", spinnerStr = "";

	private MailDetail mailDetail;

	/**
	 * Order matters: initView creates the widgets and the adapter that setListener and getData
	 * use.
	 */
	@Override
	public View getView() {
		View view = this.getLayoutInflater().inflate(
				R.layout.activity_outbox, null);
		initView(view); // 初始化控件
		setListener(); // 设置监听
		getData();
		return view;
	}

	public void initView(View view) {
		batch_linear = (LinearLayout) view.findViewById(R.id.batch_linear);
		select_all = (TextView) view.findViewById(R.id.select_all);
		deleteTv = (TextView) view.findViewById(R.id.delete_batch);
		edit_input = (EditText) view.findViewById(R.id.edit_input);
		btn_commit = (Button) view.findViewById(R.id.btn_commit);
		topbar_inbox = (TopBar) view.findViewById(R.id.topbar_outbox);
		topbar_title = topbar_inbox.getTitle();
		leftBtnBack = topbar_inbox.getLeftBtn();
		rightBtn = topbar_inbox.getRightBtn();
		rightBtn.setText(getResources().getString(R.string.delete_batch));
		// The batch delete button stays hidden until a load returns at least one mail.
		rightBtn.setVisibility(View.INVISIBLE);

		spinner = (Spinner) view.findViewById(R.id.spinner);
		// 将可选内容与ArrayAdapter连接起来
		ArrayAdapter<String> sp = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, cond);

		// 设置下拉列表的风格
		sp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// 将adapter 添加到m_Spinner中
		spinner.setAdapter(sp);

		mailListview = (XListView) view.findViewById(R.id.lv_outbox_list);
		// 允许加载更多
		mailListview.setPullLoadEnable(true);
		// 设置监听器
		mailListview.setXListViewListener(this);
		mHandler = new Handler();

		mail_no_data = (LinearLayout) view.findViewById(R.id.outbox_nodate_linear);
		mail_list_linear = (SlidingLinearLayout) view.findViewById(R.id.outbox_list_linear);
		
        if (itemPosition == null) {
            itemPosition = new ArrayList<Mail>();
        }
        // The adapter holds the same mails list, so changes to mails show after
        // notifyDataSetChanged.
        adapter = new MailListAdapter(this, mails, cbshow);
        mailListview.setAdapter(adapter);

	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent keyevent) {
		switch (keycode) {
		case KeyEvent.KEYCODE_BACK:
			// Only the down event of the back key is consumed; other keys and the up event go to
			// the default handling.
			if (keyevent.getAction() == KeyEvent.ACTION_DOWN) {
				backAction();
				return true;
			}
		}
		return super.onKeyDown(keycode, keyevent);
	}

	private void setListener() {
		rightBtn.setOnClickListener(this);
		// The tags 1, 2 and 3 are what onClick switches on to tell these three views apart.
		rightBtn.setTag(1);
		select_all.setOnClickListener(this);
		select_all.setTag(2);
		deleteTv.setOnClickListener(this);
		deleteTv.setTag(3);
		edit_input.addTextChangedListener(this); // 监听搜索框输入内容改变

		mailListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list view counts its header row, so tapping the first mail gives position 1,
				// which maps to index 0 in mails.
				position = position - 1;//刷新后加了一个TextView 此处要减1
				// In batch mode a tap only toggles selection in the adapter and does not open the
				// mail.
				if(!cbshow){
					getDetailData(position);
				}
			}
		});

		mailListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,final int position,
					long id) {
				// The adjusted index is captured for the dialog, and the delete then runs as a
				// single deletion of that one mail.
				final int pos = position - 1;//刷新后加了一个TextView 此处要减1
				final String[] array = { "删除" };
				// 生成dialog
				new AlertDialog.Builder(OutBoxActivity.this)
						.setItems(array, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (array[which]
										.equals( "删除")) {
									deleteOrResDialog(pos, getResources().getString(
											R.string.sure_delete_record), false,true);
								}
							}
						}).create().show();
				return true;
			}
		});

		// 设置返回监听
		leftBtnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				backAction();
			}
		});

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// condStr stays null until a selection event arrives; search reads it only when
				// the button is pressed.
				condStr = cond[position];
			}
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

		// 为搜索按钮设置监听
		btn_commit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				what = edit_input.getText().toString();
				// A new search or reset clears the selection, because the list indices it refers
				// to are about to change.
				adapter.getSelectedMap().clear();
				// Blank input such as three spaces resets to the unfiltered first page; otherwise
				// the spinner choice becomes the cond value. If condStr matches neither label, the
				// previous spinnerStr is kept.
				if ("".equals(what) || what.trim().length() == 0) {
					pagenum = 1;
					what = "";
					op = "";
					spinnerStr = "";
					getData();
				} else {
					if ("标题".equals(condStr)) {
						spinnerStr = "title";
					} else if ("内容".equals(condStr)) {
						spinnerStr = "content";
					}
					pagenum = 1;
					op = "search";
					getData();
				}
			}
		});

	}

	private void getData() {
		
		// Page 1 means a new query, so old rows are cleared and the results replace them instead
		// of being appended.
		if (pagenum == 1 && mails != null && mails.size() > 0) {
			mails.clear();
			adapter.notifyDataSetChanged();
		}

		RequestParams params = new RequestParams();

		params.put("pagenum", String.valueOf(pagenum));
		params.put("pagesize", String.valueOf(pagesize));
		// The session key is read fresh for each request, so a key renewed after a res of -2 is
		// picked up on retry.
		params.put("skey", MethodUtil.readSkey(OutBoxActivity.this));

		params.put("op", op);
		params.put("cond", spinnerStr);
		params.put("what", what);
		HttpUtil.post(MethodUtil.readWebUrl(OutBoxActivity.this) + Constant.MAIL_OUTBOX_LIST, params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject response) {
						try {
							if (response != null) {
								if (!response.isNull("res")) {
									int res = response.getInt("res");
									if (res == 0) {
										
										// total is updated on every successful page and limits
										// further load-more requests.
										total = response.getInt("total");
										JSONObject result = response.getJSONObject("result");
										Type listType = new TypeToken<List<Mail>>(){}.getType();  
										// The messages array is turned into a List<Mail> through
										// Gson's TypeToken and appended to mails. For example,
										// loading page 2 after 10 mails gives 20 rows.
										List<Mail> maillist = new Gson().fromJson(result.getJSONArray("messages").toString(), listType);
										mails.addAll(maillist);

										// mails is empty here only if no page has produced any
										// mails, and in that case the empty-state panel replaces
										// the list.
										if (mails != null && mails.size() > 0) {
											rightBtn.setVisibility(View.VISIBLE);
											rightBtn.setText(getResources()
													.getString(
															R.string.delete_batch));

											mail_no_data.setVisibility(View.GONE);
											mail_list_linear.setVisibility(View.VISIBLE);
											adapter.notifyDataSetChanged();
										} else {
											rightBtn.setVisibility(View.INVISIBLE);
											mail_no_data.setVisibility(View.VISIBLE);
											mail_list_linear.setVisibility(View.GONE);
										}

									} else if (res == -1) {
										ToastUtil
												.showShortMessage(
														OutBoxActivity.this,
														getResources()
																.getString(
																		R.string.request_failure));

									} else if (res == -2) {
										// After a res of -2, the same request is repeated with the
										// same pagenum when MethodUtil.getSkeyFromService returns
										// true.
										if (MethodUtil.getSkeyFromService(OutBoxActivity.this)) {
											getData();
										}
									}
								}
							} else {
								ToastUtil.showShortMessage(OutBoxActivity.this,
										getResources().getString(
												R.string.request_failure));
							}

						} catch (Exception e) {
							// Parse errors, such as a missing total or result, are only logged,
							// and the list keeps whatever it held before.
							MyLogger.getLogger(OutBoxActivity.class.getName()).e(e.getMessage());
						}

					}

					@Override
					public void onFailure(Throwable error) {
						// Stepping back the page that was advanced by onLoadMore makes the next
						// load-more ask for the same page again; for example, a failing page 3
						// sets pagenum back to 2.
						if (pagenum > 1) {
							pagenum--;
						}
						ToastUtil
								.showShortMessage(
										OutBoxActivity.this,
										getResources()
												.getString(
														R.string.request_failure));
					}
				});
	}

	/**
	 * position is used only when is_single is true, and isRestore only chooses the success toast;
	 * both callers shown pass false for isRestore.
	 */
	private void deleteOrResDialog(final int position, String msg,final boolean isRestore,final boolean is_single) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setEdit(false);
		builder.setTitle(getResources().getString(R.string.prompt));
		builder.setMessage(msg);

		builder.setPositiveButton(getResources().getString(R.string.confirm),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 这里是点击确定按钮之后时间处理
						deleteMail(is_single, position,isRestore);
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(getResources().getString(R.string.cancel),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * 删除邮件（1条或多条）
	 */
	public void deleteMail(final boolean is_single, final int position,
			final boolean isRestore) {
		// 每次删除前清空待删除邮件列表缓存
		itemPosition.clear();
		RequestParams params = new RequestParams();
		params.put("skey", MethodUtil.readSkey(OutBoxActivity.this));

		// 是单条删除
		if (is_single) {
			// For a single delete, position is the adjusted index from the long click, so it must
			// be valid in mails.
			Mail mail = mails.get(position);
			itemPosition.add(mail);
			params.put("ids", String.valueOf(mail.getId()));
		} else {
			String ids = "";
			// Only entries whose value is true are sent, joined with commas. For example, selected
			// indices 0 and 2 holding ids 15 and 42 give "15,42", in the key order of the
			// selection map.
			for (Integer p : adapter.getSelectedMap().keySet()) {
				if (adapter.getSelectedMap().get(p)) {
					Mail mail = mails.get(p);
					itemPosition.add(mail);
					if (ids.equals("")) {
						ids = String.valueOf(mail.getId());
					} else {
						ids += "," + mail.getId();
					}
				}
			}
			params.put("ids", ids);
		}

		HttpUtil.post(MethodUtil.readWebUrl(OutBoxActivity.this) + Constant.MAIL_DELETE,
				params, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject response) {
						try {
							if (response != null) {
								if (!response.isNull("res")) {
									int res = response.getInt("res");
									// msg is read before res is checked, so a response without msg
									// throws and ends up in the catch below with no toast.
									String msg = response.getString("msg");
									if (res == 0) {
										// 如果返回码是0 说明批量删除成功
										// 1. 刷新页面（代表是否还有剩余数据，有的话重刷出来的列表可能还有条目）
										if (mails != null && mails.size() > 0) {
											// 有数据
											mail_no_data.setVisibility(View.GONE);
											mail_list_linear.setVisibility(View.VISIBLE);
											// Removal uses the Mail objects collected in
											// itemPosition, so it still works even though list
											// indices shift.
											mails.removeAll(itemPosition);
											if (mails != null && mails.size() > 0) {
												// The selection map is rebuilt with false for each
												// remaining index 0 to size-1, because the old keys
												// pointed at positions before the removal.
												adapter.getSelectedMap().clear();
												for (int i = 0; i < mails.size(); i++) {
													adapter.getSelectedMap().put(i, false);
												}
												select_all
														.setText(getResources()
																.getString(
																		R.string.select_all));
											} else {
												// 无数据
												mail_no_data.setVisibility(View.VISIBLE);
												// When the last mail is deleted, batch mode is left
												// entirely: the button resets and hides, pull
												// actions come back and the checkboxes are turned
												// off.
												mail_list_linear.setVisibility(View.GONE);
												adapter.getSelectedMap().clear();
												rightBtn.setText(getResources()
														.getString(
																R.string.delete_batch));
												select_all
														.setText(getResources()
																.getString(
																		R.string.select_all));
												rightBtn.setVisibility(View.INVISIBLE);
												batch_linear.setVisibility(View.GONE);
												mailListview.setPullRefreshEnable(true);
												mailListview.setPullLoadEnable(true);
												cbshow = false;
												adapter.init(cbshow);
											}
											adapter.notifyDataSetChanged();

										} else {
											// 无数据
											mail_no_data.setVisibility(View.VISIBLE);
											mail_list_linear.setVisibility(View.GONE);
										}
										if (isRestore) {
											ToastUtil
													.showShortMessage(
															OutBoxActivity.this,
															getResources().getString(
																	R.string.restore_success));

										} else {
											ToastUtil
													.showShortMessage(
															OutBoxActivity.this,
															getResources().getString(
																	R.string.delete_success));

										}
									} else if (res == -1) {
										ToastUtil.showShortMessage(
												OutBoxActivity.this, msg);
									} else if (res == -2) {
										// The retry runs again with the same arguments, which
										// clears and rebuilds itemPosition and the id list from
										// the current selection.
										if (MethodUtil.getSkeyFromService(OutBoxActivity.this)) {
											deleteMail(is_single, position,
													isRestore);
										}
									}
								}
							} else {
								ToastUtil
										.showShortMessage(
												OutBoxActivity.this,
												getResources()
														.getString(
																R.string.request_failure));
							}
						} catch (Exception e) {
							MyLogger.getLogger(OutBoxActivity.class.getName()).e(e.getMessage());
						}

					}

					@Override
					public void onFailure(Throwable error) {
						ToastUtil
								.showShortMessage(
										OutBoxActivity.this,
										getResources()
												.getString(
														R.string.request_failure));
					}
				});

	}

	

	/**
	 * The commit button reads "cancel" for blank input and "search" otherwise; both go through the
	 * same handler, which decides by the text in the field.
	 */
	public void afterTextChanged(Editable s) {
		String searchText = edit_input.getText().toString();

		if (null == searchText || searchText.trim().equals("")) {
			btn_commit.setText(getResources().getString(R.string.cancel));
		} else {
			btn_commit.setText(getResources().getString(R.string.search));
		}
	}
	


	public void backAction() {
		// Back always goes to MailActivity and closes this screen, for both the hardware key and
		// the top bar button.
		startActivity(new Intent(OutBoxActivity.this, MailActivity.class));
		finish();
	}
	
	
	/**
	 * Stops both the header and footer indicators, since it is called after both refresh and
	 * load-more.
	 */
	private void onLoad() {
		mailListview.stopRefresh();
		mailListview.stopLoadMore();
		mailListview.setRefreshTime("刚刚");
	}

	public void onRefresh() {
		// After a 2000 ms delay the list restarts from page 1; onLoad runs as soon as the request
		// is posted, so the indicator stops before the response arrives.
		mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	pagenum = 1;
            	mails.clear();
            	adapter.notifyDataSetChanged();
            	getData();
                onLoad();
            }
        }, 2000);
		
	}

	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// A request is made only while fewer mails are loaded than total; for example,
				// with total 25 and 20 loaded, page 3 is fetched, and at 25 no request is made.
				if(mails.size() < total){
					pagenum++;
					getData();
				}
				 onLoad();
			}
		}, 2000);
		
	}
	
	public void onClick(View v) {
		// The tag is unboxed in the comparisons below, so every view routed here needs one of the
		// Integer tags set in setListener.
		Integer tag = (Integer) v.getTag();
		if (tag == 1) {
			// 点击的是批量删除 第一次点击进入删除状态按钮显示为取消，再点就是取消本次操作，恢复初始化状态

			if (rightBtn.getText().toString()
					.equals(getResources().getString(R.string.delete_batch))) {
				// 准备进入批量操作状态
				rightBtn.setText(getResources().getString(R.string.cancel));
				// Entering batch mode turns off pull-to-refresh and load-more, so mails and the
				// index-keyed selection map cannot change while items are being picked.
				batch_linear.setVisibility(View.VISIBLE);
				mailListview.setPullRefreshEnable(false);
				mailListview.setPullLoadEnable(false);
				// 这里还要传递到adpater中 让修改标志位 决定是否让复选框在前端显示
				cbshow = true;
				// 每次进入批量删除状态 都要把缓存中的所有条目置为未选中状态
				for (int i = 0; i < mails.size(); i++) {
					// The selection map's keys are list indices, and each loaded mail starts
					// unselected.
					adapter.getSelectedMap().put(i, false);
				}
				adapter.init(cbshow);
				adapter.notifyDataSetChanged();
			} else {
				rightBtn.setText(getResources()
						.getString(R.string.delete_batch));
				select_all.setText(getResources()
						.getString(R.string.select_all));

				batch_linear.setVisibility(View.GONE);
				// 循环缓存 默认都是未选中状态
				for (int i = 0; i < mails.size(); i++) {
					adapter.getSelectedMap().put(i, false);
				}
				mailListview.setPullRefreshEnable(true);
				mailListview.setPullLoadEnable(true);
				cbshow = false;
				adapter.init(cbshow);
				adapter.notifyDataSetChanged();
			}
		} else if (tag == 2) {
			// 点击的是全选 再次点击就是取消全选
			if (select_all.getText().toString()
					.equals(getResources().getString(R.string.select_all))) {
				select_all.setText(getResources().getString(
						R.string.cancel_select_all));
				for (int i = 0; i < mails.size(); i++) {
					// Select-all marks each loaded index as true; the label flips, so the next
					// click clears them.
					adapter.getSelectedMap().put(i, true);
				}
				adapter.notifyDataSetChanged();
			} else {
				// 点击的是取消全选 则所有条目都变为未选中
				select_all.setText(getResources().getString(
						R.string.select_all));
				for (int i = 0; i < mails.size(); i++) {
					adapter.getSelectedMap().put(i, false);
				}
				adapter.notifyDataSetChanged();
			}
		} else if (tag == 3) {
			// 点击的是删除 点击删除之前要进行验证
			// 1. 检查是否存在选中的条目

			if (adapter.getSelectedMap() == null
					|| adapter.getSelectedMap().size() == 0) {
				// An empty map means batch mode was never set up for any row; a map holding only
				// false values gets the same message below.
				ToastUtil.showShortMessage(OutBoxActivity.this,
						"请选择需要删除的记录！ ");
			} else if (adapter.getSelectedMap().containsValue(true)) {
				// 已经存在选中的条目 则弹框
				deleteOrResDialog(0, getResources().getString(
						R.string.sure_batch_delete_record), false,false);
			} else {
				// 转到这里说明没有选中条目
				ToastUtil.showShortMessage(OutBoxActivity.this,
						"请选择需要删除的记录！ ");
			}
		}
	}
	
	
	/**
	 * position is an index into mails, already corrected for the header row.
	 */
	private void getDetailData(int position) {
		Intent intent = new Intent(OutBoxActivity.this, MailDetailActivity.class);
		// 思路：用mails 因为和缓存中的id一一对应
		long id = mails.get(position).getId();

		// 用Bundle传递选中邮件的id
		Bundle bundle = new Bundle();
		// The bundle carries the SER_KEY entry, a "from" marker of "outBox" and the mail id for
		// MailDetailActivity.
		bundle.putSerializable(OutBoxActivity.SER_KEY, mailDetail);
		bundle.putString("from", "outBox");
		bundle.putLong("id", id);
		intent.putExtras(bundle);
		startActivity(intent);
		// This screen closes after the detail screen is launched.
		finish();
	}

	
}
