/*
 * Main menu screen: a grid whose entries depend on feature flags saved at login. initMenu reads
 * those flags when the activity is created and passes them to the menu adapter. Every key event is
 * consumed here, and a back press opens a confirm-exit dialog instead of closing the screen. Each
 * resume schedules a ResumeTask that receives this activity.
 */
package com.alvavel.oaclient.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.GridView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.adapter.MenuAdapter;
import com.alvavel.oaclient.base.MyApplication;
import com.alvavel.oaclient.ui.widget.DialogBuilder;
import com.alvavel.oaclient.util.PrefsUtil;

public class HomeActivity extends Activity {

	GridView menuGrid;
	MenuAdapter menuAdapter;
	
	/**
	 * Created with this activity, so it can post work back to the screen.
	 */
	Handler handler = new UiHandler(this);	
	
	private void showExitDialog() {
		final DialogBuilder customBuilder = new DialogBuilder(this);
		customBuilder.setInputVisible(false);
		customBuilder.setTitle("退出程序");
		customBuilder.setMessage("您确定要退出程序么?");
		customBuilder.setPositiveButton("确定", new ExitConfirmClick(this));
		customBuilder.setNegativeButton("取消", new ExitCancelClick(this));
		customBuilder.create().show();
	}	
	
	protected void initMenu() {
		menuGrid = (GridView)findViewById(R.id.gv_main);
		menuGrid.setFocusable(false);
		menuGrid.setFocusableInTouchMode(false);
		// Three flags are stored as the strings "true"/"false" in "login_info" and compared with
		// equals, so any other value counts as false. isFlow defaults to true, isSms and
		// isCaptureFlow to false. The two PrefsUtil flags are booleans, with isLocation on and
		// isSales off by default.
		SharedPreferences preferences = getSharedPreferences("login_info", android.content.Context.MODE_PRIVATE);
		final String hasSale = preferences.getString("isSms", "false");
		final String hasFlow = preferences.getString("isFlow", "true");
		final String hasCapFlow = preferences.getString("isCaptureFlow", "false");
		boolean isLocation = (Boolean)PrefsUtil.get(HomeActivity.this, "isLocation", true);
		boolean isSales = (Boolean)PrefsUtil.get(HomeActivity.this, "isSales", false);
		
		menuAdapter = new MenuAdapter(this, "true".equals(hasSale), 
				"true".equals(hasFlow), "true".equals(hasCapFlow), isLocation, isSales);
		menuGrid.setAdapter(menuAdapter);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Returns true for every event, so back and all other keys stop here; only the back press
		// opens the dialog.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK 
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			showExitDialog();
		}
		return true;		
	}	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_home);       
        initMenu();
        
        MyApplication.getInstance().addActivity(this);
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The Handler is created on the UI thread during onResume, so ResumeTask runs there about
		// 10 ms later, after resume finishes.
		new Handler().postDelayed(new ResumeTask(this), 10);
	}

}
