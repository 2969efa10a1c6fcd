/*
 * Shows an address book in one of three modes. It is the organization book when the is_origanize
 * extra is 1, the public book when is_public is "1" or absent, and the personal book for another
 * non-blank flag. On start it requests the group list for that mode. The right button runs a
 * version check against the local address_version table, and saveAddresses replaces the mode's
 * rows in the local address table. The userName field is shared by these steps: it starts as the
 * stored login name and is overwritten with "organize" or "public", so that database rows and the
 * version record belong to the mode. The search bar opens AddresserListActivity with the chosen
 * field and text.
 */
package com.alvavel.oaclient.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.task.RequestTask;
import com.alvavel.oaclient.util.SessionUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressActivity extends BaseActivity {
	
	/**
	 * These are the labels shown in the spinner. onClick compares searchType against these exact
	 * strings, so the two must be kept in step.
	 */
	String[] searchTypes = {"姓名","手机号","短号"};
	
	private Spinner typeSpinner;

	private EditText searchInput;

	private Button commitButton;	

	private Button rightButton;
	
	private Button backButton;
	private Button secondaryButton;

	private TopBar topBar;
	
  	private HashMap<String, String> valueCache = new HashMap<String, String>();
  	private TextView titleView;

  	ListView addressList;
  	
  	Handler handler = new AddressHandler(this);
  	
  	Map<String, Object> extraParams;
  	
  	/**
  	 * Holds the selected spinner label; if it matches none of the labels, the search is sent with
  	 * a null condition.
  	 */
  	String searchType;
  	
  	public String cachedType;
  	private String listUrl;
  	String publicFlag;
  	String userName;
  	
  	/**
  	 * When this is 1, organization mode takes precedence over publicFlag in every branch below.
  	 */
  	int isOrganize = 0;
	
	private void initViews(View v) {
		typeSpinner = (Spinner) v.findViewById(R.id.spinner);
		searchInput = (EditText) v.findViewById(R.id.edit_input);

		topBar = (TopBar)v.findViewById(R.id.topbar_addressgroup);
		backButton = topBar.getLeftBtn();
		rightButton = topBar.getRightBtn();
		secondaryButton = topBar.getRightLeftBtn();
		// The secondary button is hidden, but it still has a click handler that cancels back to
		// the caller.
		secondaryButton.setVisibility(View.GONE);
		titleView = topBar.getTitle();

		addressList = (ListView) v.findViewById(R.id.addressgroup_mylist);
		commitButton = (Button)v.findViewById(R.id.btn_commit);
		
		commitButton.setOnClickListener(this);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, searchTypes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(adapter);
		
		// 公共通讯录标志
		Intent intent = getIntent();
		publicFlag = intent.getStringExtra("is_public");
		
		isOrganize = intent.getIntExtra("is_origanize", 0);
		
		if(isOrganize == 1) {
			rightButton.setVisibility(View.VISIBLE);
			listUrl = "/public/android/address/getorganize?";
			titleView.setText("通讯录");
		}
		else {
			// "1" gives the public title and any other non-blank value the personal title. A null
			// or blank flag defaults to "1" without changing the title.
			if(publicFlag != null && !publicFlag.trim().equals("")) {
				if(publicFlag.equals("1")) { 
					rightButton.setVisibility(View.VISIBLE);
					titleView.setText("公共通讯录");
				}
				else { 
					rightButton.setVisibility(View.VISIBLE);
					titleView.setText("个人通讯录");
				}
			}
			else {
				publicFlag = "1";
			}
			listUrl = "/public/android/address/getgroup?";
		}
		// The list is requested only after listUrl and publicFlag are settled, because both go
		// into the request.
		loadAddressList();
	}
	
	private void bindListeners(){
		searchInput.addTextChangedListener(this);
		secondaryButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		typeSpinner.setOnItemSelectedListener(new SpinnerSelectListener(this));
	}
	
	@Override
    public View createView() {
		View v = this.getLayoutInflater().inflate(R.layout.activity_addressgroup, null);
		// The logged-in name is read before initViews, falling back to the empty string when none
		// is stored.
		SharedPreferences userPreferences = getSharedPreferences("login_info", 0);
		userName = userPreferences.getString("username", "");
		initViews(v);
		bindListeners();
		return v;
	}

	/**
	 * Clears the local rows owned by the current mode, inserts one row per JSON object in items,
	 * then records the new version for that owner and closes the database. It returns true on
	 * every path shown.
	 */
	public boolean saveAddresses(int version, Vector groups, Vector items) 
	{
   		SQLiteDatabase db = com.alvavel.oaclient.util.DatabaseHelper.getDatabase(this);

		// userName is reassigned here, not just read, so later calls in this activity see
		// "organize" or "public" instead of the login name.
		if(isOrganize == 1) {
			userName = "organize";
			db.execSQL("delete from address where username='organize'");
		}
   		else if(publicFlag.equals("1")) {
			userName = "public";
			db.execSQL("delete from address where username='public'");
		}
		else if(publicFlag.equals("0")) {
			db.execSQL("delete from address where username = ?", new Object[]{userName});
		}

   		Iterator it = items.iterator();
   		String sql = "";
    	JSONObject json; 
   		while(it.hasNext()) {
            json = (JSONObject) it.next();
            try {
            	// values are bound as arguments so quotes in the data cannot break the statement
            	List<Object> args = new ArrayList<Object>();
				// The statement lists 37 columns, and the values below must follow them in order.
				// Each ? is matched by one args entry, and each literal '' fills a column with an
				// empty string; for example, the fifth value fills POSTALCODE. typeId fills both
				// TYPE and TYPEID, shortMobile goes into the MSN column, and USERNAME takes the
				// item's own userName rather than the field.
				sql = "INSERT INTO address (ID,PERSON,JOB,TEL,POSTALCODE,EMAIL,MOBILE,INTRODUCTION,ADDRESS,USERNAME,ADDDATE,TYPE,FIRSTNAME,FAMILYNAME,MIDDLENAME,NICKNAME,STREET,CITY,PROVINCE,COUNTRY,FAX,COMPANYSTREET,COMPANYCITY,COMPANYPOSTCODE,COMPANYPROVICE,COMPANYCOUNTRY,OPERATIONWEB,OPERATIONPHONE,OPERATIONFAX,BEEPPAGER,COMPANY,DEPARTMENT,WEB,TYPEID,MSN,QQ,unit_code)"; 
    			sql += " VALUES (";
				sql += "?";
				args.add(json.getString("id"));
				sql += ",?";
				args.add(json.getString("person"));
				sql += ",?";
				args.add(json.getString("job"));
				
				sql += ",?";
				args.add(json.getString("tel"));
				sql += ",'" +  "" + "'";

				sql += ",?";
				args.add(json.getString("email"));
				sql += ",?";
				args.add(json.getString("mobile"));
				
				sql += ",?";
				args.add(json.getString("introduction"));
				sql += ",?";
				args.add(json.getString("address"));
				sql += ",?";
				args.add(json.getString("userName"));
				sql += ",'" + "" + "'";//addDate
				sql += ",?";
				args.add(json.getString("typeId"));
				
				sql += ",'" + "" + "'";
				sql += ",'" + "" + "'";
				sql += ",'" + "" + "'";
				
				sql += ",'" + "" + "'";
				sql += ",?";
				args.add(json.getString("street"));

				sql += ",'" + "" + "'";
				sql += ",'" + "" + "'";
				sql += ",'" + "" + "'";
				sql += ",?";
				args.add(json.getString("fax"));
				
				sql += ",'" + "" + "'";
				sql += ",'" + "" + "'";
				sql += ",?";
				args.add(json.getString("CompanyPostcode"));
				sql += ",'" + "" + "'";
				
				sql += ",'" + "" + "'";
				sql += ",'" + "" + "'";
				sql += ",?";
				args.add(json.getString("operationPhone"));
				
				sql += ",?";
				args.add(json.getString("operationFax"));
				sql += ",'" + "" + "'";
				
				sql += ",?";
				args.add(json.getString("company"));
				sql += ",?";
				args.add(json.getString("department"));
				
				sql += ",?";
				args.add(json.getString("web"));
				sql += ",?";
				args.add(json.getString("typeId"));
				
				String shortMobile = json.getString("shortMobile");
				
				sql += ",?";
				args.add(shortMobile);
				sql += ",?";
				args.add(json.getString("QQ"));
				
				sql += ",?";
				args.add(json.getString("unitCode"));
				sql += ")";
				Log.i("AddressActivity", sql);
				db.execSQL(sql, args.toArray());
        	} 
			catch (JSONException e) {
				// An item missing any of the keys read above throws before execSQL, so that whole
				// row is skipped and the loop moves on to the next item.
				e.printStackTrace();
        	}
   	 	}
        // The version is written into the row whose user_name matches the owner chosen above; if
        // no such row exists, the update changes nothing.
        db.execSQL("update address_version set version=" + version + " where user_name= ?", new Object[]{userName});
         
        db.close();
		return true;
    }
	

	//---- TextWatcher
	public void afterTextChanged(Editable s) {
		// Part of the TextWatcher registered on the search field. The commit button reads search
		// when there is non-blank text and cancel otherwise, matching the two branches in onClick.
		String str = searchInput.getText().toString();
		if(str != null && !str.trim().equals("")) {
	    	commitButton.setText(this.getResources().getString(R.string.search));
		}
		else {
		    commitButton.setText(this.getResources().getString(R.string.cancel));
		}
	}
	
	/**
	 * Posts the session skey and is_public to listUrl and leaves the reply to AddressListCallback;
	 * is_public is sent even in organization mode.
	 */
	public void loadAddressList() {
	    RequestVo vo = new RequestVo();
	    vo.context = this;
	    vo.requestUrl = listUrl;

	    HashMap<String, String> p = new HashMap<String, String>();
	    p.put("skey", SessionUtil.getSkey(this));
	    p.put("is_public", publicFlag);
	    vo.requestDataMap = p;

	    RequestTask.create(this, new AddressListCallback(this, vo)).start();

	}
	
	/**
	 * Ensures a version row exists for the current owner and reads its stored version. It then
	 * asks the server for this mode's address version and passes the local number on to
	 * VersionCheckCallback.
	 */
	private void checkVersion() {
		SQLiteDatabase db = com.alvavel.oaclient.util.DatabaseHelper.getDatabase(this);
		if(isOrganize == 1) {
			userName = "organize";
		}
		else if(publicFlag.equals("1")){
			userName = "public";
		}
		
		String sql = "SELECT count(*) FROM address_version where user_name = ?";
		Cursor c=db.rawQuery(sql, new String[]{userName});  
		
		// count stays 0 unless the query returns a row, so a missing version record leads to the
		// insert branch.
		int count = 0;
		if(c.getCount() > 0){
			c.moveToFirst();
			if(!c.isAfterLast()){
				count = c.getInt(0);
				c.moveToNext();
			}						
		}		
		c.close();
		
		int version =  0;

		//初始化版本表
		if(count == 0) {
   		    // A first check creates the record with version 0 and the current time, using fixed
   		    // ids 1, 2 and 3 for public, personal and organization, so version 0 is passed on.
   		    SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
   		    Date curDate = new Date();
   		    String dateTime = formatter.format(curDate);			
			if(isOrganize == 1) {
				db.execSQL("insert into address_version(id,user_name, version, unit_code, create_date) values(3,'organize', 0, 'root', '" + dateTime + "')");
			}
			else if(publicFlag != null) {
				if(publicFlag.equals("1")) {
					db.execSQL("insert into address_version(id,user_name, version, unit_code, create_date) values(1,'public',0, 'root', '" + dateTime + "')");
				}
				else if(publicFlag.equals("0")) {
					db.execSQL("insert into address_version(id,user_name, version, unit_code, create_date) values(2,?, 0, 'root', '" + dateTime + "')", new Object[]{userName});
				}
			}
		}
		else {
			sql = "SELECT version FROM address_version where user_name = ?";
			c=db.rawQuery(sql, new String[]{userName});  
			
			if(c.getCount() > 0){
				c.moveToFirst();
				if(!c.isAfterLast()){
					version = c.getInt(0);
					c.moveToNext();
				}						
			}		
			c.close();			
		}
		db.close();
				    
	    RequestVo vo = new RequestVo();
	    vo.context = this;
	    vo.requestUrl = "/public/android/address_version.jsp";
	    HashMap<String, String> params = new HashMap<String, String>();
	    params.put("skey", SessionUtil.getSkey(this));
	    
	    // Organization mode is sent as type -1; the other modes send publicFlag itself.
	    if(isOrganize == 1) {
	    	params.put("type", "-1");
	    }
	    else {
		    params.put("type", publicFlag);
	    }
	    vo.requestDataMap = params;
	    
	    RequestTask.create(this, new VersionCheckCallback(this, vo, version)).start();		
	}	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Back always returns to AddressCateActivity and finishes this screen.
		if(v == backButton) {
			startActivity(new Intent(AddressActivity.this, AddressCateActivity.class));
			finish();
		}
		else if(v == rightButton) {
			checkVersion();
		}
		else if(v == secondaryButton){
			// Cancels back to whichever activity started this one for a result; the intent names
			// SMSActivity as its target class.
			this.setResult(RESULT_CANCELED,new Intent(AddressActivity.this,SMSActivity.class));
			finish();
		}
		else if(v == commitButton) {	
			String searchText = searchInput.getText().toString();
			String searchLabel = null;
			// Blank input, including spaces only, opens AddresserListActivity with empty op, cond
			// and what. Otherwise the label maps to a field: for example, "手机号" sends cond
			// "mobile" with op "searchOne", and the text is passed untrimmed.
			if(!"".equals(searchText) && !(searchText.trim().length() == 0)){
				if("姓名".equals(searchType)){
					searchLabel = "name";
				}else if("手机号".equals(searchType)){
					searchLabel = "mobile";
				}else if("短号".equals(searchType)){
					searchLabel = "shortMobile";
				}
				Intent intent = new Intent(AddressActivity.this,AddresserListActivity.class);
		    	Bundle b = new Bundle();
		    	b.putString("op","searchOne");
		    	b.putString("cond",searchLabel);
		    	b.putString("what",searchText);
		    	if(isOrganize == 1) {
		    		b.putString("type", String.valueOf(-1));
		    	}
		    	else {
			    	b.putString("type", publicFlag);
		    	}
		    	
		    	intent.putExtras(b);
				startActivity(intent);	
			}else{
				Intent intent = new Intent(AddressActivity.this,AddresserListActivity.class);
		    	Bundle b = new Bundle();
		    	b.putString("op","");
		    	b.putString("cond","");
		    	b.putString("what","");
		    	if(isOrganize == 1) {
		    		b.putString("type", String.valueOf(-1));
		    	}
		    	else {
			    	b.putString("type", publicFlag);
		    	}
		    	intent.putExtras(b);
				startActivity(intent);
			}	
		}
	}	
}
