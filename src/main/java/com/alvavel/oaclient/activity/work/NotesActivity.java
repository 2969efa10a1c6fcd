/*
 * Shows a paged list of the user's work logs of one kind (daily, weekly or monthly), chosen by the
 * integer "type" extra or by the title drop-down. The logs are fetched by posting skey, op, what,
 * pagesize, pagenum and type to the workList endpoint. The fields list, pagenum, total, op,
 * content and type together make up the state behind every request. Each path that restarts the
 * list (resume, refresh, search, cancel, type switch, delete) sets pagenum to 1 and empties list
 * before calling getDataFromService, which only appends. Tapping a row opens its detail, and a
 * long press offers view, edit or delete. Leaving for another screen finishes this one.
 */
package com.alvavel.oaclient.activity.work;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import com.alvavel.bpa.ui.widget.PopMenu;
import com.alvavel.bpa.ui.widget.SlidingLinearLayout;
import com.alvavel.bpa.ui.widget.autoload.XListView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.adapter.work.LeaderWorkAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.WorkLog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NotesActivity extends BaseActivity {
	private SlidingLinearLayout notesContentLinear; // 有数据时候显示的布局
	private LinearLayout noContentLinear; // 没数据时候显示的布局

	private Button leftBtnBack;// 返回按钮
	private Button RightBtnAdd; // 添加按钮
	private EditText notesSearchEdit;// 搜索编辑框
	private Button notesSearchBtn; // 搜索按钮
	private ImageButton cancelSearchBtn; // 取消搜索按钮

	private XListView myList; // 日志列表
	private LeaderWorkAdapter adapter;
	private List<WorkLog> list;
	/**
	 * Page size sent with every request, as a string.
	 */
	private static int pagesize = 10;
	/**
	 * 1-based page to fetch next; load-more increments it and every restart sets it back to 1.
	 */
	private int pagenum = 1;
	/**
	 * Server-reported total from the last successful response, compared against list.size() to
	 * decide whether another page exists.
	 */
	private int total;
	/**
	 * op is "" for normal listing and "search" while a query is active; content is sent as the
	 * "what" parameter.
	 */
	private String op = "";
	private String content = "";
	private TopBar topbar_notes;
	private TextView title;

	private Handler mHandler;

	private PopMenu popMenu;

	/**
	 * Indices line up with type values 0, 1 and 2 and with the popMenu positions.
	 */
	private String[] logTypeArr = { "日报", "周报", "月报" };

	/**
	 * 0 is daily and 1 is weekly; any other value gets the monthly title in initView. It is sent
	 * with each request and handed to the add, edit and detail screens.
	 */
	private int type;

	@Override
	public View getView() {
		// Defaults to 0 (daily) when the starting intent carries no "type".
		type = getIntent().getIntExtra("type", 0);

		View view = getLayoutInflater().inflate(R.layout.activity_notes, null);
		initView(view);
		setLisener();
		return view;
	}

	@Override
	protected void onResume() {
		// Every resume reloads from page 1 and clears list first, since
		// getDataFromService never clears list itself.
		pagenum = 1;
		list.clear();
		adapter.notifyDataSetChanged();
		getDataFromService();
		super.onResume();
	}

	public void initView(View view) {
		mHandler = new Handler();
		myList = (XListView) view.findViewById(R.id.notes_mylist);// 日志列表
		// Pull-up loading and pull-down refresh are handled by this activity's onLoadMore and
		// onRefresh below.
		myList.setPullLoadEnable(true);
		myList.setXListViewListener(this);
		topbar_notes = (TopBar) view.findViewById(R.id.topbar_notes);
		leftBtnBack = topbar_notes.getLeftBtn();
		RightBtnAdd = topbar_notes.getRightBtn();
		notesSearchEdit = (EditText) view.findViewById(R.id.pro_search_content);
		cancelSearchBtn = (ImageButton) view.findViewById(R.id.cancel_search);
		notesSearchBtn = (Button) view.findViewById(R.id.product_search_btn);
		notesSearchEdit.setHint(getResources()
				.getString(R.string.note_search));
		noContentLinear = (LinearLayout) view
				.findViewById(R.id.notes_nodate_linear);
		notesContentLinear = (SlidingLinearLayout) view
				.findViewById(R.id.notes_list_linear);
		cancelSearchBtn.setOnClickListener(this);
		notesSearchBtn.setOnClickListener(this);

		title = topbar_notes.getTitle();
		Drawable drawable = getResources().getDrawable(
				R.drawable.down_menu_normal);
		// setCompoundDrawables draws a drawable only with bounds already set, so the 15x15 size
		// must come first.
		drawable.setBounds(0, 0, 15, 15);
		title.setCompoundDrawables(null, null, drawable, null);
		title.setCompoundDrawablePadding(5);

		popMenu = new PopMenu(NotesActivity.this);
		popMenu.addItems(logTypeArr);

		// The title text and the popMenu selection both mirror type, so the drop-down opens with
		// the current kind selected.
		if (type == 0) {
			title.setText("工作日报");
			popMenu.setSelectPosition(0);
		} else if (type == 1) {
			title.setText("工作周报");
			popMenu.setSelectPosition(1);
		} else {
			title.setText("工作月报");
			popMenu.setSelectPosition(2);
		}

		// list is created once and shared with the adapter, so every change to it needs
		// notifyDataSetChanged to show.
		if (list == null) {
			list = new ArrayList<WorkLog>();
		}
		adapter = new LeaderWorkAdapter(list, NotesActivity.this, false);
		myList.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == leftBtnBack) {
			backAction();
		} else if (v == cancelSearchBtn) {
			// Cancel hides both search buttons, clears the query and reloads the plain listing
			// from page 1.
			cancelSearchBtn.setVisibility(View.GONE);
			notesSearchBtn.setVisibility(View.GONE);
			notesSearchEdit.setText("");
			content = "";
			list.removeAll(list);
			op = "";
			pagenum = 1;
			this.getDataFromService();
		} else if (v == notesSearchBtn) {
			pagenum = 1;
			content = notesSearchEdit.getText().toString();
			op = "search";
			// A blank query sends no request.
			if (content != null && !content.trim().equals("")) {
				list.removeAll(list);
				adapter.notifyDataSetChanged();
				this.getDataFromService();
			}
		} else if (v == RightBtnAdd) {
			// Opens the editor in add mode (prj_task_type 4) for the current log type and closes
			// this screen.
			Intent intent = new Intent(NotesActivity.this,
					ProjectTaskNoteAddActivty.class);
			Bundle bundle = new Bundle();
			bundle.putInt("prj_task_type", 4);
			bundle.putInt("work_log_type", type);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Posts the current paging and search state. When both res and returnCode are 0, it appends
	 * the parsed "datas" to list and shows the list layout. A non-zero returnCode shows the empty
	 * layout instead, res -1 shows a toast, and res -2 refreshes the skey and retries when that
	 * succeeds. Progress dialog 0 is shown here and removed in onFinish.
	 */
	public void getDataFromService() {
		this.showDialog(0);
		RequestParams params = new RequestParams();
		params.put("skey", MethodUtil.readSkey(this));
		params.put("op", op);
		params.put("what", content);
		params.put("pagesize", String.valueOf(pagesize));
		params.put("pagenum", String.valueOf(pagenum));
		params.put("type", String.valueOf(type));
		HttpUtil.post(MethodUtil.readWebUrl(this)
				+ "/public/android/mywork/workList", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					if (response != null) {
						// A response without "res" changes nothing.
						if (!response.isNull("res")) {
							int resultInt = response.getInt("res");
							if (resultInt == 0) {
								JSONObject jsonobject = response
										.getJSONObject("result");
								if (jsonobject.getInt("returnCode") == 0) {
									// Overwritten on every page, so it always reflects the latest
									// reply.
									total = jsonobject.getInt("total");
									// This local Type hides the int field type inside the
									// callback; here it is Gson's target type for List<WorkLog>.
									Type type = new TypeToken<List<WorkLog>>() {
									}.getType();
									Gson gson = new Gson();
									List<WorkLog> templist = gson.fromJson(
											jsonobject.getJSONArray("datas")
													.toString(), type);
									// Only appends, so a page-1 load relies on the caller having
									// emptied list first.
									list.addAll(templist);
									noContentLinear.setVisibility(View.GONE);
									notesContentLinear
											.setVisibility(View.VISIBLE);
									adapter.notifyDataSetChanged();
								} else {
									noContentLinear.setVisibility(View.VISIBLE);
									notesContentLinear
											.setVisibility(View.GONE);
								}
							} else {
								if (resultInt == -1) {
									ToastUtil
											.showShortMessage(
													NotesActivity.this,
													NotesActivity.this
															.getResources()
															.getString(
																	R.string.request_failure));
								} else if (resultInt == -2) {
									// Each retry calls getDataFromService again, which shows the
									// dialog anew with the same paging state.
									if (MethodUtil.getSkeyFromService(NotesActivity.this)) {
										getDataFromService();
									}
								}
							}
						}
					} else {
						ToastUtil.showShortMessage(
								NotesActivity.this,
								NotesActivity.this.getResources().getString(
										R.string.request_failure));
					}
				} catch (Exception e) {
					// Any JSON or parse exception is logged and swallowed, and the list keeps
					// whatever it already held.
					MyLogger.getLogger(LeaderWorkActivity.class.getName())
							.e(e.getMessage());
				}
			}

			@Override
			public void onFailure(Throwable error) {
				ToastUtil.showShortMessage(NotesActivity.this,
						NotesActivity.this.getResources().getString(
								R.string.request_failure));
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// onFinish runs after success or failure alike, so the progress dialog never stays
				// up.
				NotesActivity.this.removeDialog(0);
			}
		});
	}

	/**
	 * Uses title, popMenu, list, adapter and myList, so it must run after initView.
	 */
	public void setLisener() {
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While the menu is open the title shows an up arrow at 20x20; onItemClick puts
				// the down arrow back.
				Drawable drawable = getResources().getDrawable(
						R.drawable.up_menu_foucs);
				drawable.setBounds(0, 0, 20, 20);
				title.setCompoundDrawables(null, null, drawable, null);
				title.setCompoundDrawablePadding(5);
				popMenu.showAsDropDown(v);
			}
		});

		if (popMenu != null) {
			popMenu.setOnItemClickListener(new PopMenu.OnItemClickListener() {
				@Override
				public void onItemClick(int position) {
					Drawable drawable = getResources().getDrawable(
							R.drawable.down_menu_normal);
					drawable.setBounds(0, 0, 20, 20);
					title.setCompoundDrawables(null, null, drawable, null);
					title.setCompoundDrawablePadding(5);

					// Choosing a kind drops any search, clears the rows and reloads page 1 for the
					// new type.
					popMenu.setSelectPosition(position);
					list.clear();
					adapter.notifyDataSetChanged();
					op = "";
					content = "";
					// Position 0 is daily and 1 is weekly; any other position is monthly and sets
					// type to 2.
					if (position == 0) {
						pagenum = 1;
						title.setText("工作日报");
						type = 0;
					} else if (position == 1) {
						pagenum = 1;
						title.setText("工作周报");
						type = 1;
					} else {
						pagenum = 1;
						title.setText("工作月报");
						type = 2;
					}
					getDataFromService();
				}
			});
		}

		notesSearchEdit.addTextChangedListener(this);
		leftBtnBack.setOnClickListener(this);
		RightBtnAdd.setOnClickListener(this);

		myList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// The handler below matches on these labels, so renaming one means changing its
				// comparison too.
				final String[] array = new String[] { "查看", "修改", "删除" };
				new AlertDialog.Builder(NotesActivity.this)
						.setItems(array, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (array[which].equals("查看")) {
									// The ListView counts its header row as position 0, so
									// position - 1 is the index into list.
									intentToDetail(
											list.get(position - 1).getId(),
											list.get(position - 1).isUserPraise());
								} else if (array[which].equals("修改")) {
									// Opens the editor in edit mode (prj_task_type 5) with the
									// log's id and the current type, then closes this screen.
									WorkLog workLog = list.get(position - 1);
									Intent intent = new Intent(
											NotesActivity.this,
											ProjectTaskNoteAddActivty.class);
									Bundle bundle = new Bundle();
									bundle.putInt("prj_task_type", 5);
									bundle.putInt("work_log_type", type);
									bundle.putInt("id", list.get(position - 1)
											.getId());
									intent.putExtras(bundle);
									startActivity(intent);
									finish();
								} else if (array[which].endsWith("删除")) {
									// Passes a list index, already shifted by one.
									showDeleteDialog(position - 1);
								}
							}
						}).create().show();
				return true;
			}
		});

		myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Same header offset as the long-press handler: position 1 is list.get(0).
				intentToDetail(list.get(position - 1).getId(), list.get(position - 1).isUserPraise());
			}

		});
		RightBtnAdd.setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}

	/*
	 * 监听返回键 跳转到MainXdbActivity
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the key-down of Back navigates, and the event is still passed on to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			backAction();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * position is already a list index, not a ListView position. On success the row is removed
	 * locally and the list is reloaded from page 1.
	 */
	private void deleteData(final int position) {
		this.showDialog(0);
		RequestParams params = new RequestParams();
		params.put("skey", MethodUtil.readSkey(this));
		// The id is read from list before the request, so position must still index the same row.
		params.put("id", String.valueOf(list.get(position).getId()));
		HttpUtil.post(MethodUtil.readWebUrl(NotesActivity.this)
				+ Constant.WORK_DELETE, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					if (response != null) {
						if (!response.isNull("res")) {
							int resultInt = response.getInt("res");
							// getString throws when "msg" is absent, which skips to the catch
							// block even on res 0.
							String msg = response.getString("msg");
							if (resultInt == 0) {
								// The row is removed and redrawn, and then the whole list is
								// cleared and page 1 refetched so the rows and total match the
								// server again.
								list.remove(position);
								adapter.notifyDataSetChanged();
								ToastUtil.showShortMessage(NotesActivity.this,
										getResources().getString(R.string.delete_success));
								pagenum = 1;
								list.clear();
								adapter.notifyDataSetChanged();
								getDataFromService();
							} else {
								if (resultInt == -1) {
									ToastUtil.showShortMessage(
											NotesActivity.this, msg);
								} else if (resultInt == -2) {
									if (MethodUtil.getSkeyFromService(NotesActivity.this)) {
										// Retries with the same index after a fresh skey.
										deleteData(position);
									}
								}
							}
						}
					} else {
						ToastUtil.showShortMessage(
								NotesActivity.this,
								getResources().getString(
										R.string.request_failure));
					}
				} catch (Exception e) {
					MyLogger.getLogger(NotesActivity.class.getName()).e(
							e.getMessage());
				}
			}

			@Override
			public void onFailure(Throwable error) {
				ToastUtil
						.showShortMessage(
								NotesActivity.this,
								NotesActivity.this.getResources().getString(
										R.string.request_failure));
			}

			@Override
			public void onFinish() {
				super.onFinish();
				NotesActivity.this.removeDialog(0);
			}
		});
	}

	// 删除动作
	private void showDeleteDialog(final int position) {
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
		customBuilder.setEdit(false);
		customBuilder.setTitle("提示");
		customBuilder.setMessage("您确定要删除该记事吗?");
		customBuilder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						deleteData(position);
					}
				});

		customBuilder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		customBuilder.create().show();
	}

	/**
	 * Passes id, the current type, isLeader false and the praise flag to the detail screen, then
	 * finishes this one.
	 */
	public void intentToDetail(int id, boolean isPraise){
		// 转向详情页
		Intent intent = new Intent(this,
				LeaderWorkDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("id", id);
		bundle.putInt("type", type);
		bundle.putBoolean("isLeader", false);
		bundle.putBoolean("isPraise", isPraise);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The buttons appear once the text is non-blank, but deleting the text does not hide them;
		// only the cancel button does.
		String notesSearchContent = notesSearchEdit.getText().toString();
		if (notesSearchContent != null && !notesSearchContent.trim().equals("")) {
			cancelSearchBtn.setVisibility(View.VISIBLE);
			notesSearchBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 跳转到MainXdbActivity
	 */
	public void backAction() {
		// Back always goes to MainXdbActivity and closes this screen, rather than returning to
		// whatever came before.
		Intent intent = new Intent(this, MainXdbActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Stops the header and footer animations. It is called right after a fetch starts, not when
	 * the response arrives.
	 */
	private void onLoad() {
		myList.stopRefresh();
		myList.stopLoadMore();
		myList.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// After 2000 ms, on the main thread, the list restarts from page 1.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pagenum = 1;
				list.clear();
				adapter.notifyDataSetChanged();
				getDataFromService();
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// With total 25 and pagesize 10, list holds 20 after two pages, so pagenum becomes
				// 3. After that page list.size() is 25 and no further request is sent.
				if (list.size() < total) {
					pagenum = pagenum + 1;
					getDataFromService();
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
