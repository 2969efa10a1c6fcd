/*
 * Loads notices from the server page by page and lets the user search, refresh, open, edit or
 * delete them. getView builds the screen, wires the listeners and fetches page 1. getData posts
 * the current paging and search state (pagenum, op, spinnerStr, what) and appends the returned
 * notices to items, the list the adapter also reads. Pull-to-refresh resets to page 1, load-more
 * advances pagenum while fewer than total notices are held, and the search button rebuilds the
 * list from page 1. Opening, adding or editing a notice, and going back, each start another
 * activity and finish this one.
 */
package com.alvavel.oaclient.activity.notice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.adapter.notice.NoticeListAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.Notice;
import com.alvavel.oaclient.bean.NoticeDetail;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NoticeListActivity extends BaseActivity {

	private Spinner spinner;
	private EditText edit_input;
	private Button btn_commit;
	private Button leftBtnBack;
	private Button rightBtnAdd;// 右按钮 ：添加
	private XListView mylistview;
	private NoticeListAdapter listAdapter;
	private List<Notice> items;
	private TopBar topbar_notcie_list;
	private LinearLayout notice_nodate_linear;
	private SlidingLinearLayout notice_content_linear;
	/**
	 * Notice count reported by the server; load-more stops requesting once items holds this many.
	 */
	private int total;
	/**
	 * Page size sent with each list request; with 10 and a total of 25, pages 1 to 3 are fetched
	 * and the third returns 5.
	 */
	private static int pagesize = 10;
	/**
	 * 1-based page requested next; changed by refresh, load-more, search and a failed request.
	 */
	private int pagenum = 1;
	private NoticeDetail noticeDetail;
	private Map<String, Object> detailMap;
	private Map<String, String> deleteResult;
	private Map<String, Object> listMap;
	private Handler mHandler;
	/**
	 * Spinner labels; the commit handler maps the first to the cond value title and the second to
	 * content.
	 */
	private String[] cond = { "标题", "内容" };
	private HashMap<String, String> params = new HashMap<String, String>();
	/**
	 * op, spinnerStr and what form the search filter that getData sends; all empty means an
	 * unfiltered list.
	 */
	private String op = "";
	private String condStr = "";
	private String what = "";
	private String spinnerStr = "";

	@Override
	public View getView() {
		View view = getLayoutInflater()
				.inflate(R.layout.activity_noticelist, null);
		initView(view);
		setListener();
		getData();
		return view;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void initView(View view) {
		spinner = (Spinner) view.findViewById(R.id.spinner);
		edit_input = (EditText) view.findViewById(R.id.edit_input);
		btn_commit = (Button) view.findViewById(R.id.btn_commit);
		topbar_notcie_list = (TopBar) view.findViewById(R.id.topbar_notice_list);
		leftBtnBack = topbar_notcie_list.getLeftBtn();
		rightBtnAdd = topbar_notcie_list.getRightBtn();
		ArrayAdapter adapter = new ArrayAdapter(this,
				android.R.layout.simple_spinner_item, cond);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		mylistview = (XListView) view.findViewById(R.id.notice_mylist);
		mylistview.setPullLoadEnable(true);
		// The activity itself receives the pull-to-refresh and load-more callbacks, onRefresh and
		// onLoadMore.
		mylistview.setXListViewListener(this);
		mHandler = new Handler();
		notice_content_linear = (SlidingLinearLayout) view.findViewById(R.id.notice_list_linear);
		notice_nodate_linear = (LinearLayout) view.findViewById(R.id.notice_nodate_linear);
		// Kept non-null so getData and the click handlers can append to it and index it without
		// checks.
		if (items == null) {
			items = new ArrayList<Notice>();
		}
	}

	private void setListener() {
		edit_input.addTextChangedListener(this);
		rightBtnAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(NoticeListActivity.this, NewNoticeActivity.class);
				startActivity(intent);
				NoticeListActivity.this.finish();
			}
		});

		leftBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backAction();
			}
		});

		mylistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent;
				intent = new Intent(NoticeListActivity.this, NoticeDetailActivity.class);
				// The list position is one ahead of the items index, so position 1 opens items[0].
				intent.putExtra("id", items.get(position - 1).getId());
				startActivity(intent);
				NoticeListActivity.this.finish();
			}
		});

		mylistview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Same offset of one as the click handler; pos is captured for use in the dialog
				// callback.
				final int pos = position - 1;
				final String[] array = { "修改", "删除" };
				new AlertDialog.Builder(NoticeListActivity.this)
						.setItems(array, new android.content.DialogInterface.OnClickListener() {

							public void onClick(
									android.content.DialogInterface dialog,
									int which) {
								// Choices are told apart by their label text: the first reopens
								// the edit screen with the notice id, the second asks to confirm
								// the delete.
								if (array[which].equals("修改")) {
									Intent intent = new Intent(NoticeListActivity.this, NewNoticeActivity.class);
									intent.putExtra("id", items.get(pos).getId());
									startActivity(intent);
									NoticeListActivity.this.finish();
								} else if (array[which].equals("删除")) {
									deleteDialog(pos);
								}
							}
						}).create().show();
				return true;
			}
		});

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the label is stored here; it is turned into a cond value when the commit
				// button is pressed.
				condStr = cond[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		btn_commit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				what = edit_input.getText().toString();
				// Blank or whitespace-only input clears the filter and reloads the full list from
				// page 1, matching the cancel label set in afterTextChanged.
				if ("".equals(what) || what.trim().length() == 0) {
					what = "";
					op = "";
					spinnerStr = "";
					pagenum = 1;
					items.removeAll(items);
					getData();
				} else {
					// If condStr matches neither label, spinnerStr keeps its earlier value.
					if ("标题".equals(condStr)) {
						spinnerStr = "title";
					} else if ("内容".equals(condStr)) {
						spinnerStr = "content";
					}
					pagenum = 1;
					op = "search";
					// Emptying items first makes getData's append rebuild the list from page 1
					// instead of adding to the old rows.
					items.removeAll(items);
					getData();
				}
			}
		});
	}

	private void getData() {

		// Dialog 0 stays up for the whole request and is removed in onFinish, whether the request
		// succeeds or fails.
		showDialog(0);
		RequestParams params = new RequestParams();
		String skey = MethodUtil.readSkey(this);
		params.put("skey", skey);
		params.put("op", op);
		params.put("cond", spinnerStr);
		params.put("what", what);
		params.put("pagesize", String.valueOf(pagesize));
		params.put("pagenum", String.valueOf(pagenum));
		String webUrl = MethodUtil.readWebUrl(this);
		HttpUtil.post(webUrl + Constant.NOTICE_LIST, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						try {
							if (response != null) {
								if (!response.isNull("res")) {
									int res = response.getInt("res");
									// canAdd sets the add button's visibility before res is
									// checked, so it applies whatever res reports.
									boolean canAdd = response.getBoolean("canAdd");
									if (canAdd) {
										rightBtnAdd.setVisibility(View.VISIBLE);
									} else {
										rightBtnAdd.setVisibility(View.INVISIBLE);
									}
									if (res == 0) {
										total = response.getInt("total");
										JSONObject resultObject = response
												.getJSONObject("result");
										Gson gson = new Gson();
										Type type = new TypeToken<List<Notice>>() {
										}.getType();
										List<Notice> list = gson.fromJson(
												resultObject.getJSONArray("notices").toString(),
												type);
										// Pages are appended, so the list matches the current
										// query only when callers empty items before asking for
										// page 1.
										items.addAll(list);
										if (items != null && items.size() > 0) {
											notice_nodate_linear.setVisibility(View.GONE);
											notice_content_linear.setVisibility(View.VISIBLE);
											// The adapter is built once around items itself, so
											// later pages need only a change notification.
											if (listAdapter == null) {
												listAdapter = new NoticeListAdapter(NoticeListActivity.this, items);
												mylistview.setAdapter(listAdapter);
											} else {
												listAdapter.notifyDataSetChanged();
											}
										} else {
											notice_nodate_linear.setVisibility(View.VISIBLE);
											notice_content_linear.setVisibility(View.GONE);
										}
									} else if (res == -1) {
										ToastUtil.showShortMessage(NoticeListActivity.this, getResources().getString(R.string.request_failure));
									} else if (res == -2) {
										// res -2 fetches a new session key and, if that succeeds,
										// repeats the request with the same page and filter.
										if (MethodUtil.getSkeyFromService(NoticeListActivity.this)) {
											getData();
										}
									}
								}
							} else {
								ToastUtil.showShortMessage(NoticeListActivity.this, getResources().getString(R.string.request_failure));
							}
						} catch (Exception e) {
							MyLogger.getLogger(NoticeListActivity.class.getName()).e(e.getMessage());
						}
					}

					@Override
					public void onFailure(Throwable e) {
						// Undoes load-more's increment so the next load-more asks for the same
						// page again; page 1 is never decremented.
						if (pagenum > 1) {
							pagenum--;
						}
						ToastUtil.showShortMessage(NoticeListActivity.this, getResources().getString(R.string.request_failure));
					}

					@Override
					public void onFinish() {
						super.onFinish();
						removeDialog(0);
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// The event is not consumed here and still goes on to super after backAction.
			backAction();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void deleteData(final int position) {
		showDialog(0);
		RequestParams params = new RequestParams();
		String skey = MethodUtil.readSkey(this);
		params.put("skey", skey);
		// position already indexes items, because the long-click handler removed the offset of
		// one.
		params.put("id", String.valueOf(items.get(position).getId()));
		String webUrl = MethodUtil.readWebUrl(this);
		HttpUtil.post(webUrl + Constant.NOTICE_DELETE, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						try {
							if (response != null) {
								if (!response.isNull("res")) {
									int res = response.getInt("res");
									String msg = response.getString("msg");
									if (res == 0) {
										// The row is removed locally only after the server reports
										// success, using the index captured when the dialog
										// opened.
										items.remove(position);
										listAdapter.notifyDataSetChanged();
										if (items != null && items.size() > 0) {
											notice_nodate_linear.setVisibility(View.GONE);
											notice_content_linear.setVisibility(View.VISIBLE);
										} else {
											notice_nodate_linear.setVisibility(View.VISIBLE);
											notice_content_linear.setVisibility(View.GONE);
										}
										ToastUtil.showShortMessage(NoticeListActivity.this, getResources().getString(R.string.delete_success));
									} else if (res == -1) {
										ToastUtil.showShortMessage(NoticeListActivity.this, msg);
									} else if (res == -2) {
										// Same session-key refresh and retry as in getData, for
										// the same position.
										if (MethodUtil.getSkeyFromService(NoticeListActivity.this)) {
											deleteData(position);
										}
									}
								}
							} else {
								ToastUtil.showShortMessage(NoticeListActivity.this, getResources().getString(R.string.request_failure));
							}
						} catch (Exception e) {
							MyLogger.getLogger(NoticeListActivity.class.getName()).e(e.getMessage());
						}
					}

					@Override
					public void onFailure(Throwable e) {
						ToastUtil.showShortMessage(NoticeListActivity.this, getResources().getString(R.string.request_failure));
					}

					@Override
					public void onFinish() {
						super.onFinish();
						removeDialog(0);
					}
				});
	}

	private void deleteDialog(final int position) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setEdit(false);
		builder.setTitle("提示");
		builder.setMessage("您确定要删除通知吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deleteData(position);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	public void afterTextChanged(Editable s) {
		String infos = edit_input.getText().toString();
		// The label reads search when there is text and cancel when the field is blank, matching
		// the commit handler's two branches.
		if (infos != null && !infos.trim().equals("")) {
			btn_commit.setText(getResources().getString(R.string.search));
		} else {
			btn_commit.setText(getResources().getString(R.string.cancel));
		}
	}

	public void backAction() {
		Intent intent = new Intent(this, MainXdbActivity.class);
		startActivity(intent);
		this.finish();
	}

	private void onLoad() {
		mylistview.stopRefresh();
		mylistview.stopLoadMore();
		mylistview.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// The reload waits 2000 ms on mHandler, which onDestroy clears.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pagenum = 1;
				// Clearing and notifying before getData empties the visible list while page 1
				// loads.
				items.clear();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
				getData();
				// onLoad runs right after the request is sent, not when its response arrives.
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// With a total of 25 and 20 items held, pagenum goes from 2 to 3; once 25 are
				// held, only the indicator is stopped.
				if (items.size() < total) {
					pagenum = pagenum + 1;
					getData();
				}
				onLoad();
			}
		}, 2000);
	}

	@Override
	protected void onDestroy() {
		// A refresh still waiting out its delay must not run on the closed screen.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
