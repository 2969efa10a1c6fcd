/*
 * Lets the user walk directories from the root of shared external storage and pick one file.
 * viewFiles swaps the adapter's backing list and records currentPath. An item click either
 * descends into a folder or returns the file's path. The back key climbs one level at a time until
 * ROOT, where it closes the screen.
 */
package com.alvavel.oaclient.activity.file;

import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavel.bpa.commonutils.file.FileUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.file.FileAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileBrowserListActivity extends BaseActivity {
	
	// The shared storage's root: "/mnt" cannot be listed by an app on current Android versions.
	private final String ROOT = Environment.getExternalStorageDirectory().getPath();
	private static final String TAG = "SKYDRIVE";
	
	private ListView listView;
	private TopBar topbar_filebrowser;
	private Button leftBtnBack;
	
	// 当前浏览的路径
	private TextView filePathView;
	
	private FileAdapter fileAdapter;
	/**
	 * The adapter holds this same list, so viewFiles changes it in place with clear and addAll
	 * rather than replacing it.
	 */
	private List<FileInfo> files = new ArrayList<FileInfo>();
	
	private String currentPath;

	@Override
	public View getView() {
		View rootView = (View) this.getLayoutInflater().inflate(
				R.layout.activity_filebrowser_list, null);
		findViewById(rootView);
		setListener();
		return rootView;
	}

	/**
	 * @methodsName: findViewById 
	 * @Description:
	 *            功能：查找控件并显示根目录下的文件。 
	 */
	private void findViewById(View v) {
		listView = (ListView) v.findViewById(R.id.list);
		filePathView = (TextView) v.findViewById(R.id.file_path);
		topbar_filebrowser = (TopBar) v.findViewById(R.id.topbar_filebrowser);
		leftBtnBack = topbar_filebrowser.getLeftBtn();

		fileAdapter = new FileAdapter(getApplicationContext(), files);
		listView.setAdapter(fileAdapter);
		
		currentPath=ROOT;
		viewFiles(currentPath);
		
	}
	
	/**
	 * @methodsName: viewFiles 
	 * @Description:浏览指定路径的文件夹下的文件
	 * @param path
	 */
	private void viewFiles(String path){
		
		// A null listing keeps the old entries, the path text and currentPath. Clearing list
		// afterwards leaves files intact because addAll copied the references.
		ArrayList<FileInfo> list=(ArrayList<FileInfo>) FileUtil.getFiles(this, path);
		if(list!=null){
			files.clear();//清空原来的数据
			files.addAll(list);//添加新的数据
			list.clear();//清空临时数据
			currentPath=path;
			filePathView.setText(path);
			fileAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 返回按钮的点击监听事件 说明：未到根目录时返回上一级目录，否则关闭当前页面。
	 * 
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_DOWN) {
			// Each press climbs one level: from ROOT + "/DCIM/Camera" the back key goes to ROOT +
			// "/DCIM", then to ROOT, and the next press finishes. Returning true stops the
			// superclass handler from also closing the screen.
			File currentDirectoryFile=new File(currentPath);
			String parentPath=currentDirectoryFile.getParent();
			if(parentPath!=null&&!currentDirectoryFile.getAbsolutePath().equals(ROOT)){
				Log.e(TAG,"当前文件的父路径:"+parentPath);
				viewFiles(parentPath);
				return true;
			}
			Log.e(TAG,"已经到根目录，即将退出！");
			FileBrowserListActivity.this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	


	/**
	 * @methodsName: setListener 
	 * @Description:
	 *            功能：设置控件的点击监听。
	 */
	private void setListener() {
		leftBtnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The left button closes the screen without calling setResult, so the caller
				// receives no intent.
				FileBrowserListActivity.this.finish();
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				FileInfo fileInfo=files.get(position);
				
				if(fileInfo.IsDirectory){
					viewFiles(fileInfo.Path);
				}else{
					Intent intent=new Intent();
					intent.putExtra("filepath", fileInfo.Path);
					Log.e(TAG,"选择的文件路径:"+fileInfo.Path);
					// Result code 0 with the "filepath" extra is what the request code 0 branch of
					// AddFileCaseActivity reads.
					setResult(0, intent);
					FileBrowserListActivity.this.finish();
				}
			}
		});
	}
}
