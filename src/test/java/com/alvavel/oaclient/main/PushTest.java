/*
 * Robolectric tests of push text messages delivered through the test base's push helper, with the
 * app's foreground state set through the activity manager shadow. inFront reports either a single
 * task whose top activity is the main screen, or no task at all. In front, the app sends an in-app
 * broadcast, which the main screen's receiver turns into a prompt dialog that routes on confirm.
 * Behind, it posts a notification whose content intent opens the item. A notice push without an id
 * must post nothing and must not stop later pushes from showing.
 */
package com.alvavel.oaclient.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.alvavel.oaclient.AppTestBase;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.activity.flow.WorkFlowDisActivity;
import com.alvavel.oaclient.activity.reglogin.RegisterApprovalActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/** A push text message: shown in the app while it is in front, as a notification while it is behind. */
public class PushTest extends AppTestBase {

    /** Waits for the in-app broadcast XgPushMessageReceiver sends while the app is in front. */
    static Intent inAppNotice() {
        // A one-element array holds the result, since the lambda may only capture effectively
        // final locals.
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            // Scans every broadcast sent so far and keeps the first one with the notice action,
            // spelled as the app spells it.
            for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if ("com.alvavel.oaclien.notice".equals(i.getAction())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** What the system tells of the app's tasks: the main screen in front, or no task at all. */
    static void inFront(MainXdbActivity main, boolean front) {
        ActivityManager am = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = main.getComponentName();
        // Behind is modelled as an empty task list, not as another app on top.
        shadowOf(am).setTasks(front ? Collections.singletonList(task) : Collections.<ActivityManager.RunningTaskInfo>emptyList());
    }

    @Test
    public void pushShowsInTheAppInFrontAndAsANotificationBehind() throws Exception {
        MainXdbActivity main = login("admin", "123456");
        inFront(main, true);
        // The payload's type 3 marks a registration, with the applicant's id, real name and
        // mobile.
        push("新用户注册", "赵六申请注册", "{\"type\":3,\"id\":\"zhaoliu\",\"realName\":\"赵六\",\"mobile\":\"13900000009\"}");
        Intent notice = inAppNotice();
        // The payload type is carried in the broadcast as an int extra.
        assertEquals(3, notice.getIntExtra("type", 0));
        // Android hands a receiver registered by an activity that activity as its context (Robolectric
        // hands the base context): deliver it to the main screen's receiver as Android does.
        BroadcastReceiver receiver = ReflectionHelpers.getField(main, "noticeMessageReceiver");
        receiver.onReceive(main, notice);
        // The prompt's message is the push title.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("新用户注册", ((TextView) prompt.findViewById(R.id.message)).getText().toString());
        confirm();
        // This start is recorded on the application's shadow, not on the main screen's.
        Intent approval = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RegisterApprovalActivity.class.getName(), approval.getComponent().getClassName());
        assertEquals("zhaoliu", approval.getStringExtra("userName"));

        inFront(main, false);
        push("待办流程", "张三三月差旅报销", "{\"type\":1,\"id\":\"204\",\"flowName\":\"张三三月差旅报销\",\"flowType\":\"2\"}");
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification: the first push, shown in the app, posted none.
        idleUntil(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(n.getSmallIcon() != null);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(WorkFlowDisActivity.class.getName(), open.getComponent().getClassName());
        // The payload's id becomes myActionId, and its flowType becomes the type extra.
        assertEquals("204", open.getStringExtra("myActionId"));
        assertEquals("2", open.getStringExtra("type"));
    }

    @Test
    public void aNoticePushWithoutAnIdPostsNothingAndLaterPushesStillShow() throws Exception {
        MainXdbActivity main = login("admin", "123456");
        inFront(main, false);
        // A type 7 push without an id comes first; the single notification after the flow push
        // shows it posted nothing and did not block the next push.
        push("新的通知", "有新的通知", "{\"type\":7}");
        push("待办流程", "张三三月差旅报销", "{\"type\":1,\"id\":\"204\",\"flowName\":\"张三三月差旅报销\",\"flowType\":\"2\"}");
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        idleUntil(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(WorkFlowDisActivity.class.getName(), open.getComponent().getClassName());
    }
}
