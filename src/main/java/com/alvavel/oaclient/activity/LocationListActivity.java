/*
 * Lists the user's location sign-ins from the server's getlist endpoint, pageSize rows per page.
 * createView sends the first page. loadPage empties the list when asked for page 1, writes the
 * page number into the parameter map and hands the request to RequestTask with
 * LocationListCallback, which receives the activity and the page. The search button starts over at
 * page 1, either with plain paging parameters or with op=search and the typed text, and lastParams
 * keeps the map of the latest query.
 */
package com.alvavel.oaclient.activity;

import android.content.Intent;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.bean.Location;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.task.RequestTask;
import com.alvavel.oaclient.util.SessionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationListActivity extends BaseActivity {
	private EditText searchInput; // 搜索文本框
	private Button searchButton; // 搜索按钮
	/**
	 * Rows per request, sent as pagesize with every query.
	 */
	private static int pageSize = 10;
	/**
	 * Page last requested; reset to 1 on each search-button click.
	 */
	int pageNum = 1;
	ListView listView;
	com.alvavel.oaclient.adapter.LocationAdapter adapter;
	List<Location> locations;
	Map<String, Object> params;
	int totalCount;
	/**
	 * Parameter map of the most recent query, replaced on each new list or search.
	 */
	HashMap<String, String> lastParams = new HashMap<String, String>();
	private TopBar topBar;
	private ImageButton leftButton;
	private ImageButton rightButton;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 1, "增加");

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public View createView() {
		View localView = getLayoutInflater().inflate(
				R.layout.activity_location_list, null);
		this.listView = ((ListView) localView
				.findViewById(R.id.location_mylist));
		topBar = (TopBar) localView.findViewById(R.id.topbar_loaction_list);
		leftButton = topBar.getLeftBtn();
		rightButton = topBar.getRightBtn();
		searchInput = (EditText) localView.findViewById(R.id.edit_input);
		searchButton = (Button) localView.findViewById(R.id.btn_commit);
		locations = new ArrayList<Location>();
		this.adapter = new com.alvavel.oaclient.adapter.LocationAdapter(locations, this);
		this.listView.setAdapter(this.adapter);
		HashMap<String, String> requestDataMap = new HashMap<String, String>();
		requestDataMap
				.put("pagenum", String.valueOf(this.pageNum));
		requestDataMap.put("pagesize", String.valueOf(pageSize));
		requestDataMap.put("skey", SessionUtil.getSkey(this));
		// Both branches leave lastParams as this new map; the else branch first empties the old
		// one.
		if ((this.lastParams == null) || (this.lastParams.size() <= 0)) {
			this.lastParams = requestDataMap;
		} else {
			this.lastParams.clear();
			this.lastParams = requestDataMap;
		}
		loadPage(requestDataMap, pageNum);
		this.bindListeners();
		return localView;
	}

	public void loadPage(HashMap<String, String> requestDataMap, int pageI) {
		// For page 1 the old rows are removed: a non-empty list is cleared in place, while an
		// empty or null list is replaced together with a new adapter on the list view. Later pages
		// keep the existing rows.
		if (pageI == 1) {
			if (this.locations != null && this.locations.size() > 0) {
				this.locations.clear();
				this.adapter.notifyDataSetChanged();
			} else {
				this.locations = new ArrayList<Location>();
				this.adapter = new com.alvavel.oaclient.adapter.LocationAdapter(this.locations, this);
				this.listView.setAdapter(this.adapter);
			}
		}

		RequestVo requestVo = new RequestVo();
		requestVo.context = this;
		requestVo.requestUrl = "/public/android/location/getlist?";
		// pagenum is written into the caller's map, and in createView and on search that map is
		// lastParams itself, e.g. a call with pageI 3 leaves pagenum "3" in it.
		requestDataMap.put("pagenum", "" + pageI);
		requestVo.requestDataMap = requestDataMap;
		RequestTask.create(this,
				new LocationListCallback(this, requestVo, requestDataMap, pageI))
				.execute();
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Blank input turns the button into cancel and any text turns it into search; both labels
		// go through the same click handling below.
		String condition = searchInput.getText().toString();
		if (condition == null || condition.trim().equals("")) {
			searchButton.setText(getResources().getString(R.string.cancel));
		} else {
			searchButton.setText(getResources().getString(R.string.search));
		}
	}

	public void bindListeners() {
		this.searchInput.addTextChangedListener(this);
		this.leftButton.setOnClickListener(this);
		this.searchButton.setOnClickListener(this);
		// Item taps and scrolling go to separate listener objects, each given this activity.
		this.listView.setOnItemClickListener(new LocationItemClickListener(this));
		this.rightButton.setOnClickListener(this);
		this.listView.setOnScrollListener(new LocationScrollListener(this));
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == this.leftButton) {
			Intent intent = new Intent(LocationListActivity.this,
					MainActivity.class);
			startActivity(intent);
			finish();
		} else if (v == this.searchButton) {
			String condition = this.searchInput.getText().toString();
			// A blank query reloads the unfiltered list from page 1, which is how the cancel label
			// clears an earlier search.
			if ("".equals(condition) || condition.trim().length() == 0) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("pagenum", "1");
				params.put("pagesize", String.valueOf(pageSize));
				params.put("skey", SessionUtil.getSkey(this));
				if (lastParams != null && lastParams.size() > 0) {
					lastParams.clear();
					lastParams = params;
				} else {
					lastParams = params;
				}
				pageNum = 1;
				loadPage(params, pageNum);
			} else {

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("pagenum", "1");
				params.put("pagesize", String.valueOf(pageSize));
				params.put("skey", SessionUtil.getSkey(this));
				// op=search and what carry the query; paging restarts at 1.
				params.put("op", "search");
				params.put("what", condition);
				if (lastParams != null && lastParams.size() > 0) {
					lastParams.clear();
					lastParams = params;
				} else {
					lastParams = params;
				}
				pageNum = 1;
				loadPage(params, pageNum);
			}
		} else if (v == this.rightButton) {
			// The add screen is opened without isMain, so its back and cancel return to this list,
			// which is finished meanwhile.
			Intent intent = new Intent(LocationListActivity.this,
					LocationAddActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens MainActivity and finishes, then still passes the event to the superclass and
		// returns its result.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			Intent intent = new Intent(LocationListActivity.this,
					MainActivity.class);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		// Every menu item opens the add screen; onCreateOptionsMenu adds just one item, with id 1.
		Intent intent = new Intent(LocationListActivity.this,
				LocationAddActivity.class);
		startActivity(intent);
		finish();
		return super.onMenuItemSelected(featureId, item);
	}
}
