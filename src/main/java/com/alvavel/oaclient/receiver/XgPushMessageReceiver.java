/*
 * Turns push text messages from the XG push service into either an in-app broadcast or a
 * notification. onTextMessage does nothing while the first-in flag is set. Otherwise it reads id
 * and type from the optional JSON custom content and asks isRunningForeground whether the app is
 * in front. In front, it sends a broadcast scoped to this package with the type and type-specific
 * extras. In the background, it picks an activity Intent by type and passes it, with the title and
 * content, to NotificationUtil. The registration, tag, click and show callbacks have empty bodies.
 */
package com.alvavel.oaclient.receiver;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.alvavel.bpa.commonutils.others.NotificationUtil;
import com.alvavel.bpa.commonutils.others.SharedPreferencesUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.oaclient.activity.flow.WorkFlowDetail;
import com.alvavel.oaclient.activity.flow.WorkFlowDisActivity;
import com.alvavel.oaclient.activity.message.MailDetailActivity;
import com.alvavel.oaclient.activity.notice.NoticeDetailActivity;
import com.alvavel.oaclient.activity.reglogin.LoginOrRegisterActivity;
import com.alvavel.oaclient.activity.reglogin.RegisterApprovalActivity;
import com.alvavel.oaclient.activity.reglogin.SplashActivity;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class XgPushMessageReceiver extends XGPushBaseReceiver {
	/**
	 * Codes read from the JSON "type" field. In the background branch for users past first login,
	 * any code not matched there, such as 4, 5 or 7, opens the mail-detail screen.
	 */
	private static final int TYPE_FLOW = 1;// 流程
	private static final int TYPE_NOTICE = 2;// 工作提醒
	private static final int TYPE_REGISTER = 3;//新用户注册
	private static final int TYPE_REGISTER_PASS = 4;//审批通过
	private static final int TYPE_REGISTER_NOPASS = 5;//审批不通过
	private static final int TYPE_FLOW_COMPLETE = 6;// 流程自己发起的流程已完成
	private static final int TYPE_NOTICE_OTHER = 7;//有新的通知
	/**
	 * Registration results are not acted on, and neither are the results of the tag, click and
	 * show callbacks.
	 */
	@Override
	public void onRegisterResult(Context context, int errorCode,
			XGPushRegisterResult registerResult) {
	
	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {

	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {

	}

	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {

	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		SharedPreferencesUtil sharedPreferencesUtil = new SharedPreferencesUtil(context);
		// The foreground state is read once, so every branch below works from the same answer.
		boolean isForegroundRunning = isRunningForeground(context);
		// While this flag is true, every incoming message is dropped without a broadcast or a
		// notification.
		boolean isFirstIn = sharedPreferencesUtil.getIsFirstIn();
		// 获取消息内容
        if (!isFirstIn) {
			String title = StrUtil.getNullStr(message.getTitle());
			String content = StrUtil.getNullStr(message.getContent());
			// With null or empty custom content, intent stays null and no notification is shown.
			String cusValue = message.getCustomContent();//自定义
			String id = "";
			// The value stays -1 when "type" is absent or JSON null, and then neither a broadcast
			// nor a notification happens.
			int type = -1;
			Intent intent=null;
			if(cusValue != null && cusValue.length() != 0){//实际不为空
				try {
					JSONObject jsonObject = new JSONObject(cusValue);
					// isNull is true both for a missing key and for an explicit null, so id stays
					// "" in either case.
					if(!jsonObject.isNull("id")){//ID
						id = jsonObject.getString("id");
					}
					if(!jsonObject.isNull("type")){//type
						type = jsonObject.getInt("type");

						// In this state only the type is broadcast in the foreground. In the
						// background, only codes 4 and 5 raise a notification, and their fixed
						// text replaces the pushed content.
						if (sharedPreferencesUtil.getIsFirstLogin()) {// 首次注册登录，只需要注册审批
							if (isForegroundRunning) {
								Intent intent2 = new Intent();
								intent2.putExtra("type", type);
								intent2.setAction("com.alvavel.oaclien.notice");
								// setPackage limits delivery of the broadcast to this app's own
								// receivers.
								intent2.setPackage(context.getPackageName());
								context.sendBroadcast(intent2);
							} else {
								if (type == TYPE_REGISTER_PASS) {
									intent = new Intent(context, SplashActivity.class);
									content = "审批通过";
								} else if (type == TYPE_REGISTER_NOPASS) {
									content = "审批不通过";
									intent = new Intent(context, LoginOrRegisterActivity.class);
								}
							}
						}else {// 非首次登录
							if (isForegroundRunning) {

								Intent intent2 = new Intent();
								// 当是前台应用时，发送广播
								intent2.putExtra("msg", title);
								intent2.putExtra("type", type);
								intent2.putExtra("id", id);
								// getString throws JSONException when a key is missing. The
								// exception skips sendBroadcast, so for example a type 3 message
								// without "mobile" is never broadcast.
								if (type == TYPE_REGISTER) {
									String realName = jsonObject.getString("realName");
									realName = StrUtil.getNullStr(realName);
									intent2.putExtra("realName", realName);

									String mobile = jsonObject.getString("mobile");
									mobile = StrUtil.getNullStr(mobile);
									intent2.putExtra("mobile", mobile);
								}else if(type == TYPE_FLOW){
									String flowName = jsonObject.getString("flowName");
									flowName = StrUtil.getNullStr(flowName);
									intent2.putExtra("flowName", flowName);

									String flowType = jsonObject.getString("flowType");
									flowType = StrUtil.getNullStr(flowType);
									intent2.putExtra("flowType", flowType);
								}else if(type == TYPE_FLOW_COMPLETE){
									String flowName = jsonObject.getString("flowName");
									flowName = StrUtil.getNullStr(flowName);
									intent2.putExtra("flowName", flowName);
								}
								intent2.setAction("com.alvavel.oaclien.notice");
								intent2.setPackage(context.getPackageName());
								context.sendBroadcast(intent2);
							} else {// 当是后台应用时，发送notification
								// Each branch here builds the Intent first and reads its JSON
								// extras afterwards.
								if (type == TYPE_REGISTER) {
									// 若是新用户注册，加入参数realName和mobile
									intent = new Intent(context, RegisterApprovalActivity.class);

									String realName = jsonObject.getString("realName");
									realName = StrUtil.getNullStr(realName);
									intent.putExtra("realName", realName);

									String mobile = jsonObject.getString("mobile");
									mobile = StrUtil.getNullStr(mobile);
									intent.putExtra("mobile", mobile);

									// The pushed id doubles as the user name of the applicant.
									String userName = StrUtil.getNullStr(id);
									intent.putExtra("userName", userName);
								} else if (type == TYPE_FLOW) {// 流程跳转到流程办理
									intent = new Intent(context, WorkFlowDisActivity.class);

									String name = jsonObject.getString("flowName");
									name = StrUtil.getNullStr(name);
									intent.putExtra("name", name);

									String from = "requiredflow";
									intent.putExtra("from", from);

									// For flow messages the pushed id is the action id to dispose
									// of.
									intent.putExtra("myActionId", id);

									String fromDo = "dispose";
									intent.putExtra("do", fromDo);

									String flowType = jsonObject.getString("flowType");
									flowType = StrUtil.getNullStr(flowType);
									intent.putExtra("type", flowType);
								}else if(type == TYPE_FLOW_COMPLETE){//自己的流程已完成
									intent = new Intent(context, WorkFlowDetail.class);
									String name = jsonObject.getString("flowName");
									name = StrUtil.getNullStr(name);
									intent.putExtra("name", name);
									String from = "myworkflow";
									intent.putExtra("from", from);
									String flowId = id;
									// For a completed flow the pushed id is the flow id.
									intent.putExtra("flowId", flowId);
									String fromDo = "check";
									intent.putExtra("do", fromDo);
								}else if (type == TYPE_NOTICE) {
									// 跳转到工作提醒
									intent = new Intent(context, NoticeDetailActivity.class);
									// An id of "42" becomes 42L. A missing id leaves "", which
									// makes parseLong throw.
									long msgId = Long.parseLong(id);
									intent.putExtra("id", msgId);

								}else {//新闻、留言、通知等公告
									// The mail screen receives its extras in a Bundle, with isSys
									// set to true and "inbox" as the source.
									intent = new Intent(context, MailDetailActivity.class);
									Bundle mBundle = new Bundle();
									mBundle.putBoolean("isSys", true);
									mBundle.putString("from", "inbox");

									long msgId = Long.parseLong(id);
									mBundle.putLong("id", msgId);
									intent.putExtras(mBundle);
								}
							}
						}

					}
				} catch (JSONException e) {
				} catch (NumberFormatException e) {
					// Only this catch clears intent. After a JSONException, an Intent created
					// before the throw is still used for the notification, without the extras that
					// failed.
					intent = null;
				}

			}
			if (intent != null) {
				NotificationUtil.getInstance(context);
				// The notification shows the pushed title and the content, which the first-login
				// branch may have replaced.
				NotificationUtil.addNoReadNotificaction(intent, title, content);
			}
		}
	}
	
	@Override
	public void onNotifactionClickedResult(Context context, XGPushClickedResult clickedResult) {

	}

	@Override
	public void onNotifactionShowedResult(Context context, XGPushShowedResult showedResult) {

	}
	
    /**
     * Compares the package of the top activity in the most recent task with this app's package; with
     * no task (the process runs for this push alone) the app is not in front.
     */
    private boolean isRunningForeground (Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asking for one task returns at most the most recent one.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks.isEmpty()) {// 没有任务：应用不在前台
            return false;
        }
        ComponentName cn = tasks.get(0).topActivity;
        String currentPackageName = cn.getPackageName();
        // An empty package name of the top activity counts as not in front.
        if(!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(context.getPackageName())) {
            return true;
        }
        return false;
    }

}
