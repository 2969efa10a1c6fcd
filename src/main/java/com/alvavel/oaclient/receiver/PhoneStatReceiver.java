/*
 * Reacts to call broadcasts. An outgoing call clears the incoming flag and logs the number. For
 * any other broadcast, the current telephony call state decides what happens. While ringing, it
 * looks the caller up in the local address table and, on a match, posts a "department job -
 * person" text to its handler with code 11. When the call goes idle after ringing, it removes
 * callTextView from windowManager. The flag, the last number, the window objects and the context
 * are static, so every instance of the receiver shares them across broadcasts.
 */
package com.alvavel.oaclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import com.alvavel.oaclient.activity.AddressActivity;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.util.DatabaseHelper;

public class PhoneStatReceiver extends BroadcastReceiver {
	/** 进入来电铃响时的来电状态 **/
    private static boolean incoming=false;
    /** 最后一次的来电号码 **/
    private static String incomingNumber=null;
    /** 窗口管理类**/
    static WindowManager windowManager = null;
    static TextView callTextView=null;
    /**
     * Static, so the latest Context given to onReceive stays readable as PhoneStatReceiver.context
     * after the broadcast returns.
     */
    public static Context context = null;
    final RequestVo requestVo = new RequestVo();
    /**
     * Built with this receiver; only the ringing branch sends messages to it.
     */
    private Handler handler = new PhoneStatHandler(this);
	@Override
	public void onReceive(Context context, Intent intent) {
		PhoneStatReceiver.context = context;
		String action=intent.getAction();
        // action.equals is called on the intent's action, so any broadcast delivered here must
        // carry one.
        if(action.equals("android.intent.action.NEW_OUTGOING_CALL")){
            // 如果是去电（拨出）
        	this.incoming=false;
			String phoneNumber=intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			
			Log.i("PhoneStatReceiver", "call OUT:" + phoneNumber);

        }else{
            // 如果是来电
            TelephonyManager tm=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // The call state is read from TelephonyManager when the broadcast arrives, not from
            // the intent's extras.
            switch(tm.getCallState()){
                case TelephonyManager.CALL_STATE_RINGING:
                    this.incoming=true;
                    this.incomingNumber=intent.getStringExtra("incoming_number");
                    //弹出面板提示来电人员信息
                    Log.i("PhoneStatReceiver", "RINGING :" + this.incomingNumber);
                    // Start empty, so a lookup with no match leaves person as "" and no message is
                    // sent.
                    String person = "";
                    String fullPerson = "";
                    String department = "";
                    String job = "";
                    
                    SQLiteDatabase address = DatabaseHelper.getDatabase(this.context);
            		// Matches the caller against either the mobile or the msn column; the same
            		// number fills both placeholders.
            		String sql = "SELECT person, department, job FROM address where mobile=? or msn=?";
            		// String.valueOf turns a null number into the text "null" instead of passing
            		// null to the query.
            		String number = String.valueOf(this.incomingNumber);
            		Cursor cursor = address.rawQuery(sql, new String[] { number, number });
            		if (cursor.getCount() > 0) {
            			// 只取第一条记录
            			cursor.moveToFirst();
            			if (!cursor.isAfterLast()) {
           					person = cursor.getString(0);
           					department = cursor.getString(1);
           					job = cursor.getString(2);
           					
           					if(job==null)
           						job = "";
       						
           					System.out.println(AddressActivity.class + " address person=" + person + " dept=" + department);
           					cursor.moveToNext();
            			}
            		}
            		cursor.close();
            		// The cursor and the database are closed whether or not a row matched, and
            		// before the message is built from the copied strings.
            		address.close();
            		// person can also be null here if the matched row's person column is null, so
            		// both cases are checked.
            		if(person != null && !person.equals("")){
            			Bundle bundle = new Bundle();
            			
            			// For example, department "Sales", job "Lead" and person "X" give "Sales
            			// Lead - X"; with an empty job the result is "Sales - X".
            			fullPerson = department;
            			if(!("".equals(job)))
            				fullPerson += " "+job;
            			fullPerson += " - "+person;
            			bundle.putString("userInfo", fullPerson);
            			Message msg = Message.obtain();
            			// 11 is the code the handler receives in msg.what; changing it here means
            			// changing it wherever that code is read.
            			msg.what = 11;
            			msg.setData(bundle);	
            			handler.sendMessage(msg);
            		}
           			break;
                    
                // Acts only if this call was flagged incoming while ringing, and removes the view
                // only when windowManager is set.
                case TelephonyManager.CALL_STATE_IDLE:
                    //响铃时拒绝
                    //挂断电话时关闭悬浮窗口
                    if(this.incoming){
                        Log.i("PhoneStatReceiver", "incoming IDLE."+" wm="+windowManager);
                        if(windowManager!=null){
                        	windowManager.removeView(callTextView);
                        	// Cleared so that a later idle broadcast skips removeView for a view
                        	// that is already gone.
                        	windowManager = null;
                        }
                    }
                    break;
                    
                // An answered incoming call is only logged; the window is left until the call goes
                // idle.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    //响铃时接听
                    if(this.incoming){
                        Log.i("PhoneStatReceiver", "incoming offhook :"+ this.incomingNumber);
                    }
                    break;
                    
            }
        }
	}
}
