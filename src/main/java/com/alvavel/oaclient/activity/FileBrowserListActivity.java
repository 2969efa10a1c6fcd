/*
 * Browses local folders starting at /mnt, showing the current path above the list. loadDirectory
 * is the only place that changes the listing and currentPath. Tapping a readable folder goes down
 * into it, and the back key goes up one level until /mnt or the file system root, where it closes
 * the screen. Taps on files do nothing.
 */
package com.alvavel.oaclient.activity;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.FileListAdapter;
import com.alvavel.oaclient.bean.FileInfo;
import com.alvavel.oaclient.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件夹浏览
 * 
 * 
 */
public class FileBrowserListActivity extends BaseActivity {

	private ListView fileList;
	private TextView pathText;
	private FileListAdapter fileAdapter;
	private String currentPath;
	private TopBar topBar;
	private ImageButton leftButton;
	List<FileInfo> fileInfos = new ArrayList<FileInfo>();

	private void bindViews(View view) {
		fileList = (ListView) view.findViewById(R.id.list);
		pathText = (TextView) view.findViewById(R.id.file_path);
		topBar = (TopBar) view.findViewById(R.id.topbar_filebrowser);
		leftButton = topBar.getLeftBtn();
		fileAdapter = new FileListAdapter(getApplicationContext(),
				fileInfos);
		fileList.setAdapter(fileAdapter);
		// currentPath is set before the first load so that, even if that listing fails, it still
		// names the start folder for the back key.
		currentPath = "/mnt";
		loadDirectory(currentPath);
	}

	/**
	 * 根据当前路径，刷新文件列表
	 */
	private void loadDirectory(String uri) {
		ArrayList<FileInfo> newFiles = StorageUtil
				.listFiles(FileBrowserListActivity.this, uri);
		// A null listing leaves the rows, the path text and currentPath as they were.
		if (newFiles != null) {
			fileInfos.clear();
			fileInfos.addAll(newFiles);
			// addAll has already copied the rows into fileInfos, so emptying newFiles leaves them
			// in place.
			newFiles.clear();
			currentPath = uri;
			pathText.setText(uri);
			fileAdapter.notifyDataSetChanged();
		}
	}

	private void setListeners() {
		leftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		fileList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(android.widget.AdapterView<?> adapterView,
					View view, int position, long id) {
				FileInfo fileInfo = fileInfos.get(position);
				if (fileInfo.IsDir) {
					if (!fileInfo.getCanRead()) {
						Toast.makeText(FileBrowserListActivity.this,
								"该文件夹不可读", Toast.LENGTH_SHORT).show();
						return;
					}

					Log.e("SKYDRIVE", "当前文件夹路径:" + fileInfo.filePath);
					loadDirectory(fileInfo.filePath);
				}
			}
		});
	}

	@Override
	public View createView() {
		View view = getLayoutInflater().inflate(R.layout.activity_filebrowser_list,
				null);
		bindViews(view);
		setListeners();
		return view;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// E.g. from /mnt/sdcard/DCIM one back press lists /mnt/sdcard, the next lists /mnt,
			// and the next closes the screen. Returning true keeps the default handler from also
			// closing it.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				File file = new File(currentPath);
				String parent = file.getParent();

				if (parent == null || file.getAbsolutePath().equals("/mnt")) {
					Log.e("SKYDRIVE", "已经到根目录，即将退出！");
					finish();
				} else {
					Log.e("SKYDRIVE", "当前文件的父路径:" + parent);
					loadDirectory(parent);
					return true;
				}

			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
