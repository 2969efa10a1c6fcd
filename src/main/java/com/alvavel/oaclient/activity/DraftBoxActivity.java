/*
 * Lists locally stored drafts from mailDao, opens one in DraftBoxDetailActivity on tap, and offers
 * a batch mode for deleting several at once. Options menu item 0 toggles batchMode. While it is
 * on, taps add or remove a draft's id in selectedIds and flip its checked flag, and item 1 deletes
 * those ids and reloads the list. Leaving batch mode by menu, back key, left button or deletion
 * clears the checked flags each time. onResume reloads the drafts, so returning from another
 * screen shows them as they are now stored.
 */
package com.alvavel.oaclient.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.bean.MailDetail;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 暂存箱列表
 */
public class DraftBoxActivity extends BaseActivity {
	private ListView draftList;
	/**
	 * Refilled in place from mailDao rather than replaced, both in onResume and in the delete
	 * action.
	 */
	List<MailDetail> draftDetails;
	private DraftListAdapter adapter;
	private TopBar topBar;
	private ImageButton leftButton;
	boolean batchMode = false;
	/**
	 * Ids picked in batch mode, kept in step with each draft's checked flag.
	 */
	ArrayList<String> selectedIds = new ArrayList<String>();

	private void bindViews(View view) {
		topBar = (TopBar) view.findViewById(R.id.topbar_draftbox);
		leftButton = topBar.getLeftBtn();
		draftList = (ListView) view.findViewById(R.id.lv_draftbox_list);
		draftList.setAdapter(adapter);
	}

	private void uncheckAll(List<MailDetail> mails) {
		Iterator<MailDetail> iterator = mails.iterator();
		while(iterator.hasNext()){
			MailDetail mail = iterator.next();
			mail.setChecked(false);
		}
	}

	/**
	 * 创建列表适配器
	 */
	private void createAdapter() {
		// Needs draftDetails loaded first; createView calls it before bindViews, which attaches
		// the adapter to the list.
		adapter = new DraftListAdapter(this, draftDetails, this);
	}

	/**
	 * 设置监听
	 */
	private void setListeners() {
		draftList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// In batch mode a tap toggles selection instead of opening the draft; re-setting
				// the adapter redraws the check marks.
				if (batchMode) {
					MailDetail mailDetail = draftDetails.get(position);
					if (selectedIds.contains(mailDetail.getId())) {
						selectedIds.remove(mailDetail.getId());
						mailDetail.setChecked(false);
					} else {
						selectedIds.add(mailDetail.getId());
						mailDetail.setChecked(true);
					}
					adapter.notifyDataSetChanged();
					draftList.setAdapter(adapter);
				} else {
					MailDetail mailDetail = draftDetails.get(position);
					Intent intent = new Intent();
					intent.putExtra("mailId", mailDetail.getId());
					intent.putExtra("mailType", Constants.DRAFT_INT);
					intent.setClass(DraftBoxActivity.this, DraftBoxDetailActivity.class);
					startActivity(intent);
				}
			}
		});
		leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Leaves batch mode and clears the check marks before the screen closes.
				if(batchMode){
					batchMode = false;
				}
				uncheckAll(draftDetails);
				adapter = null;
				createAdapter();
				draftList.setAdapter(adapter);
				finish();
			}
		});
	}

	@Override
	public View createView() {
		View view = getLayoutInflater().inflate(R.layout.activity_draftbox, null);
		draftDetails = mailDao.getDrafts();
		createAdapter();
		bindViews(view);
		setListeners();
		return view;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, "批量处理");
		menu.add(0, 1, 0, "删除");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bool = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Only a back press in batch mode is consumed: it clears the selection and stays on
			// the list; otherwise the default back handling runs.
			if (event.getAction() == KeyEvent.ACTION_DOWN &&
					batchMode) {
				selectedIds.clear();
				batchMode = false;
				uncheckAll(draftDetails);
				adapter.notifyDataSetChanged();
				draftList.setAdapter(adapter);
				bool = true;
			} else {
				bool = super.onKeyDown(keyCode, event);
			}
		} else {
			bool = super.onKeyDown(keyCode, event);
		}
		return bool;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0: // 批量处理
			if(batchMode){
				batchMode = false;
				uncheckAll(draftDetails);
				selectedIds.clear();
			}else{
				batchMode = true;
			}
			adapter.notifyDataSetChanged();
			draftList.setAdapter(adapter);
			break;
		case 1: //删除
			if(selectedIds.size()>0){
				// Deletes one id per call; afterwards the list is reloaded from mailDao rather
				// than edited row by row, and batch mode ends.
				for(int i=0; i<selectedIds.size(); i++){
					mailDao.deleteDrafts(new String[] { selectedIds.get(i) });
				}
				draftDetails.clear();
				draftDetails.addAll(mailDao.getDrafts());
				batchMode = false;
				selectedIds.clear();
				uncheckAll(draftDetails);
				adapter.notifyDataSetChanged();
				draftList.setAdapter(adapter);
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		// Reloads before super.onResume, so drafts saved or deleted on other screens appear on
		// return.
		draftDetails.clear();
		draftDetails.addAll(mailDao.getDrafts());
		adapter.notifyDataSetChanged();
		super.onResume();
	}
}
