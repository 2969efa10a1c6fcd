/*
 * Shows a paged list of network-disk entries for the current session, lets the user move into
 * folders and back out, and uploads a chosen file into the folder on screen. Creation inflates the
 * layout, binds the adapter to the list held in disks, requests page one of the root and pushes
 * the root code onto dirStack. The Back key pops that stack and reloads the parent, or opens the
 * main screen once only the root is left. Loading and uploading run through RequestTask with
 * callback objects built with this activity, and the top-bar right button starts the upload path
 * by opening a file browser whose result comes back in onActivityResult.
 */
package com.alvavel.oaclient.activity;

import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.bean.NetDisk;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.adapter.NetDiskAdapter;
import com.alvavel.oaclient.task.RequestTask;
import com.alvavel.oaclient.ui.widget.DialogBuilder;
import com.alvavel.oaclient.util.SessionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetDiskListActivity extends BaseActivity {

	private TopBar topBar;
	private ImageButton leftButton;
	private ImageButton rightButton;

	ListView listView;
	NetDiskAdapter adapter;

	List<NetDisk> disks;
	int totalCount;
	Map<String, String> requestParams;
	Map<String, Object> extraParams;

	/**
	 * Sent as pagesize on every list request; static, so every instance uses the same value.
	 */
	private static int pageSize = 10;
	int currentPage = 1;
	/**
	 * Directory codes from the root to the open folder: index 0 is the root code "" and the last
	 * entry is the folder on screen, so a size above one means a sub-folder is open.
	 */
	List<String> dirStack = new ArrayList<String>();
	int selectedIndex = -1;

	String pendingPath;

	/**
	 * Builds one list-page query with numbers as decimal strings and the session key from
	 * SessionUtil; buildParams("", 1) yields dircode "", pagenum "1", pagesize "10" and skey.
	 */
	private HashMap<String, String> buildParams(String dirCode, int pageNum) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("dircode", dirCode);
		map.put("pagenum", pageNum + "");
		map.put("pagesize", pageSize + "");
		map.put("skey", SessionUtil.getSkey(NetDiskListActivity.this));
		return map;
	}

	private void initViews(View view) {
		listView = (ListView) view.findViewById(R.id.list);
		topBar = (TopBar) view.findViewById(R.id.topbar_netdisk_list);
		leftButton = topBar.getLeftBtn();
		rightButton = topBar.getRightBtn();

		disks = new ArrayList<NetDisk>();
		adapter = new NetDiskAdapter(this);
		adapter.setList(disks);
		listView.setAdapter(adapter);

		// An empty directory code asks for the root listing.
		HashMap<String, String> params = buildParams("", currentPage);

		String requestUrl = "/public/android/netdisk/getlist?";
		loadList(params, currentPage, requestUrl, false);
		// The root code is pushed after the first request starts, so the stack begins as [""].
		dirStack.add("");
	}

	/**
	 * All delete parameters are collected here but handed only to the confirm listener; the dialog
	 * cannot be cancelled, so the user has to pick one of the two buttons.
	 */
	private void confirmDelete(NetDisk netdisk) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("skey", SessionUtil.getSkey(NetDiskListActivity.this));
		params.put("doc_id", netdisk.doc_id);
		params.put("attach_id", netdisk.id);
		params.put("page_num", currentPage + "");
		DialogBuilder builder = new DialogBuilder(this);
		builder.setCancelable(false);
		builder.setTitle("提示");
		builder.setMessage("您确定要删除文件吗?");
    	builder.setPositiveButton("确定", new NetDiskDeleteConfirmListener(this, params));
    	builder.setNegativeButton("取消", new NetDiskDeleteCancelListener(this));
		builder.create().show();
	}

	/**
	 * Field initializer, so the handler exists from construction, before createView runs.
	 */
	public Handler handler = new NetDiskHandler(this);

	/**
	 * A null dirCode is sent as "" (the root). The file is keyed by its last path segment, e.g.
	 * "/sdcard/a/b.txt" becomes "b.txt"; a path made only of "/" splits to an empty array and
	 * takes the toast branch.
	 */
	private void uploadFile(String filePath, String dirCode) {
        String uploadAction = SessionUtil.getServerUrl(this) + "/public/android/netdisk/upload";
        Map<String, String> params = new HashMap<String, String>();
        if (null == dirCode) {
        	params.put("dircode", "");
        }
        else {
        	params.put("dircode", dirCode);
        }
        params.put("skey", SessionUtil.getSkey(this));
		Map<String, File> fileParams = new HashMap<String, File>();
        String[] t = filePath.split("/");
        if (t != null && t.length > 0) {
            fileParams.put(t[t.length - 1], new File(filePath));
            RequestTask.create(this, new NetDiskUploadCallback(this, uploadAction, params, fileParams, dirCode, filePath)).start();
        }
        else
            Toast.makeText(this, "文件路径获取失败 ！", 0).show();
	}

	/**
	 * currentPage is stored first. Only a first-page, non-refresh load empties the list: it is
	 * cleared in place when it has rows, otherwise a new list is bound to the adapter and list
	 * view. Refreshes and later pages leave the current rows as they are.
	 */
	final void loadList(HashMap<String, String> params, int pageNum, String requestUrl, boolean refresh) {
		this.currentPage = pageNum;
		if (pageNum == 1 && !refresh) {
			if (disks != null && disks.size() > 0){
				disks.clear();
			}
			else {
				disks = new ArrayList<NetDisk>();
				adapter.setList(disks);
				listView.setAdapter(adapter);
			}
		}
		// The request object carries context, relative URL and parameters to the load callback.
		RequestVo vo = new RequestVo();
		vo.context = this;
		vo.requestUrl = requestUrl;
		vo.requestDataMap = params;
		RequestTask.create(this, new NetDiskLoadCallback(this, vo, pageNum, refresh, params, requestUrl)).start();
	}

	private void bindListeners() {
		leftButton.setOnClickListener(new NetDiskBackClickListener(this));
		// The right button goes to this activity's own onClick.
		rightButton.setOnClickListener(this);
		listView.setOnScrollListener(new NetDiskScrollListener(this));
		listView.setOnItemClickListener(new NetDiskItemClickListener(this));
	}

	/**
	 * create view
	 */
	@Override
	public View createView() {
		View view = getLayoutInflater().inflate(R.layout.activity_netdisk_list,
				null);
		// Views must be found before bindListeners attaches listeners to them.
		initViews(view);
		bindListeners();
		return view;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request code 0 matches the file browser started in onClick; resultCode is not checked.
		case 0:
			if (data != null) {
				String filePath = data.getStringExtra("filepath");
				if (filePath != null && !"".equals(filePath)) {
					// Files go to the last folder on the stack only when a sub-folder is open; at
					// the root null is passed, which uploadFile sends as "".
					if (dirStack != null && dirStack.size() > 1) {
						String dirCode = dirStack.get(dirStack.size() - 1);
						uploadFile(filePath, dirCode);
					}
					else {
						uploadFile(filePath, null);
					}
				}
				else {
					Toast.makeText(this, "文件路径获取失败 ！", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		if (view == rightButton) {
			startActivityForResult(new Intent(this, FileBrowserListActivity.class), 0);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With a stack of ["", A, B], this reloads page 1 of A and pops B; the parent is read
		// before the pop.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (dirStack != null && dirStack.size() > 1) {
				String currentDir = dirStack.get(dirStack.size() - 2);
				HashMap<String, String> params = buildParams(currentDir, 1);
				dirStack.remove(dirStack.size() - 1);
				loadList(params, 1, "/public/android/netdisk/getlist?", false);
				return true;
			}
			else {
				// At the root the stack is cleared, the main screen opened and this activity
				// finished; true consumes the key.
				dirStack.clear();
				startActivity(new Intent(this, MainActivity.class));
				finish();
				return true;
			}
	    }
		return super.onKeyDown(keyCode, event);
	}

}
