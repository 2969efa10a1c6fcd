/*
 * Browses a server-side file cabinet folder by folder, pages its contents as the user scrolls,
 * searches within the current folder, and deletes files after confirmation. loadCases is the
 * single request path: it sends a parameter map to the list or search endpoint and appends the
 * reply's FileCaseBean rows to caseBeans, the list behind the adapter. dirCodes is a stack of
 * folder codes whose top is the current folder; going back loads the entry below the top and then
 * pops. paramMap is null while browsing and holds the saved search parameters while a search is
 * active, which decides how scrolling fetches the next page.
 */
package com.alvavel.oaclient.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.FileCaseAdapter;
import com.alvavel.oaclient.bean.FileCaseBean;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.bean.ResponseVo;
import com.alvavel.oaclient.task.RequestTask;
import com.alvavel.oaclient.task.RequestTask.TransCallBack;
import com.alvavel.oaclient.ui.widget.DialogBuilder;
import com.alvavel.oaclient.util.SessionUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FileCaseActivity extends BaseActivity {
	ListView listView;
	/**
	 * Rows per page, sent as pagesize and used by the scroll listener to work out which page the
	 * list already holds.
	 */
	static int defaultPageSize = 10;
	FileCaseAdapter adapter;
	private Spinner spinner;
	EditText inputEdit;
	private Button commitButton;
	/**
	 * Folder the list should show; replies whose dircode differs from it are dropped.
	 */
	String currentDirCode;
	/**
	 * Folder stack from the top level down, passed in through the "dircodes" extra or started as
	 * [""]; its last entry is the current folder.
	 */
	ArrayList<String> dirCodes;
	/**
	 * Null while browsing; during a search it holds the current folder, the spinner index and,
	 * under "searchParams", the map reused for later search pages.
	 */
	Map<String, Object> paramMap;
	List<FileCaseBean> caseBeans;
	TextView titleText;
	/**
	 * These labels also serve as the request parameter names for the search key.
	 */
	String[] spinnerItems = { "标题", "内容", "关键字" };
	/**
	 * Last page number handed to loadCases.
	 */
	int pageNum = 1;
	HashMap<String, String> requestParams = new HashMap<String, String>();
	/**
	 * Total row count from the latest reply; scrolling stops requesting once the list holds this
	 * many rows.
	 */
	int totalCount;
	int lastPosition = -1;
	private TopBar topBar;
	private ImageButton leftButton;
	private ImageButton rightButton;

	/**
	 * 生成请求参数
	 * 
	 * @param currentDirCode
	 *            当前文件夹编号
	 * @param pageNum
	 *            页码
	 * @return 请求参数表
	 */
	final HashMap<String, String> buildRequestParams(String currentDirCode,
			int pageNum) {
		// Returns a new map and also makes it the current requestParams. The previous map is
		// emptied first. It also records the current directory and ends any search paging.
		HashMap<String, String> params = new HashMap<String, String>();
		requestParams.clear();
		// E.g. ("D1", 2) gives dircode=D1, pagenum=2, pagesize=10 and the session skey.
		params.put("dircode", currentDirCode);
		params.put("pagenum", "" + pageNum);
		params.put("pagesize", "" + defaultPageSize);
		String skey = SessionUtil.getSkey(this);
		params.put("skey", skey);
		requestParams = params;
		this.currentDirCode = currentDirCode;
		paramMap = null;
		return params;
	}

	@Override
	public View createView() {
		View view = getLayoutInflater().inflate(R.layout.activity_filecaselist,
				null);
		// bindViews must run before the first load, which needs the adapter and list view it
		// creates.
		bindViews(view);
		setListeners();

		currentDirCode = "";
		if (getIntent().getExtras() != null) {
			dirCodes = getIntent().getExtras().getStringArrayList("dircodes");
		}
		Log.i("FileCaseActivity", "dirCodes=" + dirCodes);
		// Without an extra the stack starts with the top-level code ""; with one, its last entry
		// becomes the folder to open.
		if (dirCodes == null) {
			dirCodes = new ArrayList<String>();
			dirCodes.add("");
		} else {
			currentDirCode = dirCodes.get(dirCodes.size() - 1);
		}
		// 加载文件柜列表-----------------------------------------
		loadCases(buildRequestParams(currentDirCode, pageNum), 1,
				"/public/android/filecase/getlist", false);
		return view;
	}

	private void bindViews(View view) {
		listView = (ListView) view.findViewById(R.id.mylist);
		topBar = (TopBar) view.findViewById(R.id.topbar_filecaselist);
		leftButton = topBar.getLeftBtn();
		rightButton = topBar.getRightBtn();
		titleText = topBar.getTitle();
		spinner = (Spinner) view.findViewById(R.id.spinner);
		inputEdit = (EditText) view.findViewById(R.id.edit_input);
		commitButton = (Button) view.findViewById(R.id.btn_commit);
		caseBeans = new ArrayList<FileCaseBean>();
		adapter = new FileCaseAdapter(
				FileCaseActivity.this);
		adapter.setData(caseBeans);
		listView.setAdapter(adapter);
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, spinnerItems);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerAdapter);
	}

	/**
	 * 弹出对话框让用户确认是否删除文件
	 */
	private void confirmDelete(FileCaseBean fileCaseBean) {
		// The id is captured here so the reply handler knows which row to remove.
		final HashMap<String, String> requestDataMap = new HashMap<String, String>();
		requestDataMap.put("skey", SessionUtil.getSkey(this));
		requestDataMap.put("id", fileCaseBean.id);
		DialogBuilder dialogBuilder = new DialogBuilder(this);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setTitle("提示");
		dialogBuilder.setMessage("您确定要删除文件吗？");
		dialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				final RequestVo requestVo = new RequestVo();
				requestVo.context = FileCaseActivity.this;
				requestVo.requestUrl = UrlConstants.FILECASE_DELETE;

				requestVo.requestDataMap = requestDataMap;
				RequestTask requestTask = RequestTask.create(
						FileCaseActivity.this, new TransCallBack() {

							@Override
							public void success(ResponseVo responseVo) {
								Map<String, Object> resultMap = (Map<String, Object>) responseVo.rspData;
								String errorCode = (String) resultMap.get("errCode");
								// Only an errCode that parses to 0 removes the row; any other
								// code, a missing code or a failed request leaves the list as it
								// was.
								if (errorCode != null) {
									int parseErrorCode = Integer.parseInt(errorCode);
									if (parseErrorCode == 0) {
										String message = (String) resultMap.get("msg");
										String id = requestDataMap.get("id");
										if(id != null)
										{
											Iterator<FileCaseBean> iterator = caseBeans.iterator();
											while(iterator.hasNext())
											{
												FileCaseBean caseBean = iterator.next();
												if(caseBean != null)
												{
													// Removes the first row with that id and stops at
													// once, since going on with the iterator after
													// caseBeans.remove could throw
													// ConcurrentModificationException.
													if(caseBean.id.equals(id))
													{
														caseBeans.remove(caseBean);
														break;
													}
												}
											}
										}
										adapter.notifyDataSetChanged();
										Toast.makeText(FileCaseActivity.this, message,
												Toast.LENGTH_LONG).show();
									}
								}
							}

							@Override
							public void fail() {

							}
						});
				requestTask.start();
				// The dialog closes right after the request starts, without waiting for its reply.
				dialogInterface.dismiss();
			}
		});
		dialogBuilder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				});
		dialogBuilder.create().show();
	}

	final void loadCases(final HashMap<String, String> requestParams,
			int pageNum, final String url, final boolean isSearch) {
		this.pageNum = pageNum;
		// Only a first page starts from an empty list. Other calls append to caseBeans.
		if (pageNum == 1) { // 加载更多时不重新创建列表
			// A null or empty list is replaced by a new one set on the adapter; a non-empty one is
			// cleared in place.
			if (caseBeans != null && caseBeans.size() > 0) {
				caseBeans.clear();
				adapter.notifyDataSetChanged();
			} else {
				caseBeans = new ArrayList<FileCaseBean>();
				adapter.setData(caseBeans);
				listView.setAdapter(adapter);
			}
		}
		final RequestVo requestVo = new RequestVo();
		requestVo.requestUrl = url;
		requestVo.context = this;
		// Writes the page into the caller's map, so a saved search map keeps its latest page
		// number.
		requestParams.put("pagenum", "" + pageNum);
		requestVo.requestDataMap = requestParams;
		// Captured at send time so the reply can be checked against whatever folder is current
		// when it arrives.
		final String requestDirCode = requestParams.get("dircode");
		RequestTask requestTask = RequestTask.create(this,
				new RequestTask.TransCallBack() {
					@Override
					public void success(ResponseVo responseVo) {
						// A reply for a directory the user has already left is dropped.
						if (!requestDirCode.equals(currentDirCode)) {
							return;
						}
						Map<String, Object> resultMap = (Map<String, Object>) responseVo.rspData;
						List<FileCaseBean> fileCaseList = (List<FileCaseBean>) resultMap.get("fileCaseList");
						// The reply must carry totalCount as an Integer, or this cast fails.
						totalCount = (Integer) resultMap.get("totalCount");
						if (fileCaseList != null && fileCaseList.size() > 0) {
							caseBeans.addAll(fileCaseList);
						}
						String tempDirName = (String) resultMap.get("currentDirName");
						if (tempDirName != null) {
							titleText.setText(tempDirName);
						}
						// A search reply gets a fresh adapter over caseBeans, so selection state
						// held by the old adapter is not carried over.
						if (isSearch) {
							adapter = new FileCaseAdapter(
									FileCaseActivity.this);
							Log.i("onSuccess", "isSearch=" + isSearch);
							adapter.setData(caseBeans);
							listView.setAdapter(adapter);
						} else {
							adapter.notifyDataSetChanged();
						}
					}

					@Override
					public void fail() {
						// A token error sends the user to LoginActivity and closes this screen;
						// other HTTP errors show a toast; any other failure shows nothing.
						if (NetworkUtil.isHttpError) {
							if (NetworkUtil.isTokenError) {
								Toast.makeText(FileCaseActivity.this, "令牌无效或重复登录",
										Toast.LENGTH_LONG).show();
								Intent intent = new Intent(
										FileCaseActivity.this, LoginActivity.class);
								startActivity(intent);
								finish();
							} else {
								Toast.makeText(FileCaseActivity.this, "网络异常，稍后重试",
										Toast.LENGTH_LONG).show();
							}
						}
					}
				});
		requestTask.start();
	}

	/**
	 * 设置监听
	 */
	private void setListeners() {
		inputEdit.addTextChangedListener(this);
		rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(FileCaseActivity.this,
						FileBrowserListActivity.class);
				startActivity(intent);
				finish();
			}
		});
		listView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: 10 rows loaded after page 1 give currentPage 1, which is not below
				// pageNum 1, so page 2 is requested and pageNum becomes 2. Further scroll events
				// with the same 10 rows give 1 < 2 and send nothing, so each page is asked for
				// only once.
				final int currentPage = totalItemCount / defaultPageSize;
				int page = currentPage + 1;
				if (totalItemCount - firstVisibleItem == visibleItemCount) {
					if (totalItemCount < totalCount) {
						// Clearing the box flips the commit button back to its cancel label.
						inputEdit.setText("");
						if (currentPage >= pageNum) {
							// An active search continues with its saved parameters; otherwise the
							// next page of the current folder is fetched.
							if (paramMap != null) {
								loadCases((HashMap<String, String>) paramMap.get("searchParams"),
										page, UrlConstants.FILECASE_SEARCH, true);
							} else {
								loadCases(buildRequestParams(currentDirCode,
										page), page,
										"/public/android/filecase/getlist", false);
							}
						}
					}
				}
			}
		});
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int i, long l) {
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Loading the parent first makes it currentDirCode, and only then is the current
				// folder popped; with one entry left, the screen opens MainActivity and closes.
				if (dirCodes != null && dirCodes.size() > 1) {
					loadCases(buildRequestParams((dirCodes.get(dirCodes.size() - 2)),
							1), 1, "/public/android/filecase/getlist", false);
					dirCodes.remove(dirCodes.size() - 1);
				} else {
					dirCodes.clear();
					Intent intent = new Intent(FileCaseActivity.this,
							MainActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});
		commitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// 通过按钮的文字判断是取消还是搜索
				String currentText = commitButton.getText().toString();
				// A cancel label means the box is blank, so the button acts like back: it goes to
				// the parent folder or, at the top level, to MainActivity.
				if (currentText.equals(getResources().getString(R.string.cancel))) {
					if (dirCodes != null && dirCodes.size() > 1) {
						loadCases(
								buildRequestParams((dirCodes.get(dirCodes.size() - 2)
										.toString()), 1), 1,
								"/public/android/filecase/getlist", false);
						dirCodes.remove(dirCodes.size() - 1);
					} else {
						Intent intent = new Intent(FileCaseActivity.this,
								MainActivity.class);
						startActivity(intent);
						finish();
					}
					return;
				}
				int selectedIndex = spinner.getSelectedItemPosition();
				String searchKey = inputEdit.getText().toString().trim();
				// The spinner label is the parameter name; e.g. the first item sends the key as
				// 标题.
				String itemName = spinnerItems[selectedIndex];
				// 加上搜索关键字
				paramMap = new HashMap<String, Object>();
				paramMap.put("currentDirCode", currentDirCode);
				paramMap.put("selectedIndex", selectedIndex);
				try {
					searchKey = URLEncoder.encode(searchKey, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("dircode", currentDirCode);
				params.put(itemName, searchKey);
				params.put("pagenum", "1");
				params.put("pagesize", "" + defaultPageSize);
				String skey = SessionUtil.getSkey(FileCaseActivity.this);
				params.put("skey", skey);
				// Saving the map in paramMap makes the scroll listener keep paging this search.
				paramMap.put("searchParams", params);
				loadCases(params, 1, UrlConstants.FILECASE_SEARCH, true);
			}
		});
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long press toggles a single selected row: with one already selected it clears
				// the selection and consumes the press; otherwise it selects this row.
				if (adapter.selectedIndex != -1) {
					adapter.selectedIndex = -1;
					adapter.notifyDataSetChanged();
					return true;
				}
				adapter.selectedIndex = position;
				adapter.notifyDataSetChanged();
				return false;
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				final FileCaseBean fileCaseInfo = caseBeans.get(position);
				// While a row is selected, a tap does nothing but offer deletion, and only for a
				// file row while adapter.isDir is false.
				if (adapter.selectedIndex != -1) {
					if (!adapter.isDir && !fileCaseInfo.isdir)
						confirmDelete(fileCaseInfo);
					return;
				}
				if (fileCaseInfo.isdir) { // 点击文件夹时
					// Pushes the opened folder's code onto dirCodes before entering it, except for
					// the first row.
					if (dirCodes!= null && position != 0) {
						dirCodes.add((String) fileCaseInfo.id);
					}
					// Marks the adapter as showing a folder's contents; the delete check above
					// reads this flag.
					adapter.isDir = true;
					String dirCode = (String) fileCaseInfo.id;
					requestParams.put("dircode", dirCode);
					String skey = SessionUtil.getSkey(FileCaseActivity.this);
					requestParams.put("skey", skey);
					loadCases(buildRequestParams(dirCode, 1), 1,
							"/public/android/filecase/getlist", false);
				}
			}
		});
	}

	@Override
	public void afterTextChanged(Editable s) {
		// 通过文本框的内容判断是显示取消按钮还是搜索按钮！
		String key = inputEdit.getText().toString();
		// Whitespace-only text counts as blank and shows the cancel label.
		if (key == null || key.trim().equals("")) {
			commitButton.setText(getResources().getString(R.string.cancel));
		} else {
			commitButton.setText(getResources().getString(R.string.search));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// Back behaves like the left button: it goes up one folder and consumes the key,
				// or at the top level opens MainActivity and closes.
				if (dirCodes != null && dirCodes.size() > 1) {
					loadCases(
							buildRequestParams(
									(dirCodes.get(dirCodes.size() - 2).toString()),
									1), 1, "/public/android/filecase/getlist", false);
					dirCodes.remove(dirCodes.size() - 1);
					return true;
				} else {
					dirCodes.clear();
					Intent intent = new Intent(FileCaseActivity.this,
							MainActivity.class);
					startActivity(intent);
					finish();
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
