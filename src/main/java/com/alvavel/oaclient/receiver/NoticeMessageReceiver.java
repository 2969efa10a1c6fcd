package com.alvavel.oaclient.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.alvavel.bpa.commonutils.others.SharedPreferencesUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.ui.widget.CustomDialog;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.flow.WorkFlowDetail;
import com.alvavel.oaclient.activity.flow.WorkFlowDisActivity;
import com.alvavel.oaclient.activity.message.MailDetailActivity;
import com.alvavel.oaclient.activity.notice.NoticeDetailActivity;
import com.alvavel.oaclient.activity.reglogin.LoginOrRegisterActivity;
import com.alvavel.oaclient.activity.reglogin.RegisterApprovalActivity;
import com.alvavel.oaclient.activity.reglogin.SplashActivity;

/**
 * Receives the push messages XgPushMessageReceiver broadcasts ("com.alvavel.oaclien.notice")
 * while the app is in the foreground. It is registered by the base activities while they are
 * resumed, so the context is the screen on show: a prompt with the message offers to open the
 * screen the notification would open when the app is in the background.
 */
public class NoticeMessageReceiver extends BroadcastReceiver {
	private static final int TYPE_FLOW = 1;// 流程
	private static final int TYPE_NOTICE = 2;// 工作提醒
	private static final int TYPE_REGISTER = 3;//新用户注册
	private static final int TYPE_REGISTER_PASS = 4;//审批通过
	private static final int TYPE_REGISTER_NOPASS = 5;//审批不通过
	private static final int TYPE_FLOW_COMPLETE = 6;// 流程自己发起的流程已完成

	/** Registers a new receiver with the screen on show; the screen unregisters it when it pauses. */
	public static NoticeMessageReceiver register(Activity screen) {
		NoticeMessageReceiver receiver = new NoticeMessageReceiver();
		screen.registerReceiver(receiver, new IntentFilter("com.alvavel.oaclien.notice"));
		return receiver;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
			return;
		}
		final Activity activity = (Activity) context;
		int type = intent.getIntExtra("type", -1);
		String content = StrUtil.getNullStr(intent.getStringExtra("msg"));
		String id = StrUtil.getNullStr(intent.getStringExtra("id"));
		Intent target = null;
		SharedPreferencesUtil spUtil = new SharedPreferencesUtil(context);
		try {
			if (spUtil.getIsFirstLogin()) {// 首次注册登录，只需要注册审批
				if (type == TYPE_REGISTER_PASS) {
					target = new Intent(context, SplashActivity.class);
					content = "审批通过";
				} else if (type == TYPE_REGISTER_NOPASS) {
					target = new Intent(context, LoginOrRegisterActivity.class);
					content = "审批不通过";
				}
			} else if (type == TYPE_REGISTER) {
				target = new Intent(context, RegisterApprovalActivity.class);
				target.putExtra("realName", StrUtil.getNullStr(intent.getStringExtra("realName")));
				target.putExtra("mobile", StrUtil.getNullStr(intent.getStringExtra("mobile")));
				target.putExtra("userName", id);
			} else if (type == TYPE_FLOW) {// 流程跳转到流程办理
				target = new Intent(context, WorkFlowDisActivity.class);
				target.putExtra("name", StrUtil.getNullStr(intent.getStringExtra("flowName")));
				target.putExtra("from", "requiredflow");
				target.putExtra("myActionId", id);
				target.putExtra("do", "dispose");
				target.putExtra("type", StrUtil.getNullStr(intent.getStringExtra("flowType")));
			} else if (type == TYPE_FLOW_COMPLETE) {//自己的流程已完成
				target = new Intent(context, WorkFlowDetail.class);
				target.putExtra("name", StrUtil.getNullStr(intent.getStringExtra("flowName")));
				target.putExtra("from", "myworkflow");
				target.putExtra("flowId", id);
				target.putExtra("do", "check");
			} else if (type == TYPE_NOTICE) {// 工作提醒
				target = new Intent(context, NoticeDetailActivity.class);
				target.putExtra("id", Long.parseLong(id));
			} else if (type != -1) {//新闻、留言、通知等公告
				target = new Intent(context, MailDetailActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putBoolean("isSys", true);
				mBundle.putString("from", "inbox");
				mBundle.putLong("id", Long.parseLong(id));
				target.putExtras(mBundle);
			}
		} catch (NumberFormatException e) {
			// The notice and mail screens need a numeric id; without one there is nothing to open.
			target = null;
		}
		if (target == null) {
			return;
		}
		final Intent screen = target;
		CustomDialog.Builder builder = new CustomDialog.Builder(activity);
		builder.setEdit(false);
		builder.setTitle(activity.getResources().getString(R.string.prompt));
		builder.setMessage(content);
		builder.setPositiveButton("查看", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				activity.startActivity(screen);
			}
		});
		builder.setNegativeButton(activity.getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
}
