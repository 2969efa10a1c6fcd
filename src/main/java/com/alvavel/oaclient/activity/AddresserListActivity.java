/*
 * Lists address-book entries page by page from the server for one of three books chosen by the
 * "type" extra, with a search bar whose spinner picks the field to match. createView reads the
 * intent extras (either search op/cond/what or groupType/mode), chooses the URL and title for the
 * book, then requests page 1. Parameter maps come from buildRequestParams or from the commit
 * button. requestPage adds pagenum, skey and is_public to them and sends them through RequestTask
 * to AddressPageRequestCallback. The right button starts syncAddressVersion, which reads or
 * creates the local version row before asking the server for its version. saveAddresses replaces
 * the book's local rows and records the new version.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.AddresserAdapter;
import com.alvavel.oaclient.bean.AddressUserInfo;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.task.RequestTask;
import com.alvavel.oaclient.util.DatabaseHelper;
import com.alvavel.oaclient.util.SessionUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class AddresserListActivity extends BaseActivity {
	private TopBar topBar;
	private Button leftButton;
	private Button rightButton;
	private TextView titleView;
	private Button rightLeftButton;
	ListView listView;
	private EditText searchInput;
	private LinearLayout searchLayout;
	private Spinner spinner;
	private Button commitButton;
	/**
	 * 定义返回的结果列表
	 */
	List<AddressUserInfo> addressList;
	/**
	 * Shared by all instances and sent as the "pagesize" value in every list request built in this
	 * class.
	 */
	private static int pageSize = 10;                  //每页显示的条数
	/**
	 * 第几页
	 */
	int pageNum = 1;                     //请求时的当前页码
	/**
	 * 分页总页数
	 */
	int pageCount;
	Map<String, Object> dataMap;
	/**
	 * Starts as the login username but is replaced by "public" or "organize" for the shared books,
	 * so syncAddressVersion can use it directly as the address_version key.
	 */
	String username,searchField;
	/**
	 * 1 公共通讯录, 0 个人通讯录, -1 组织通讯录
	 */
	String type;
	private String requestUrl;
	/**
	 * Taken from the "from" extra. Only the value "SMSActivity" makes the right-left button
	 * visible.
	 */
	public String source = "";
	/**
	 * Holds the map of the most recent request; each rebuild first clears the old map in place and
	 * then points this field at the new one.
	 */
	HashMap<String, String> lastRequestParams = new HashMap<String,String>();
	String[] spinnerItems={"姓名","手机号","短号"};
	private String groupType;
	private String mode;
	private String searchCond;
	private String searchWhat;
	private String searchOp;
	/**
	 * 自定义适配器
	 */
	AddresserAdapter adapter;

	@Override
	public View createView(){
		Bundle bundle = getIntent().getExtras();
		View view = getLayoutInflater().inflate(R.layout.activity_addressgroup,null);
		// type must be read before bindViews, because bindViews chooses the adapter's mode from
		// it.
		type = bundle != null ? bundle.getString("type") : null;
		bindViews(view);
		bindListeners();
		SharedPreferences sharedPreferences = getSharedPreferences("login_info",MODE_PRIVATE);
		username = sharedPreferences.getString("username", "");
		// Everything below, including requestUrl and the title, is set only when the intent
		// carries extras.
		if(bundle!=null){
			this.searchOp = bundle.getString("op");
			// A non-empty "op" marks a search launch, which reads cond and what and leaves
			// groupType and mode null. Any other launch does the reverse.
			if(searchOp!=null && !searchOp.equals("")){
				this.searchCond = bundle.getString("cond");
				this.searchWhat = bundle.getString("what");
			}
			else {
				this.groupType = bundle.getString("groupType");
				this.mode = bundle.getString("mode");
			}

			// A missing or blank type is treated as the public book "1".
			if(type==null||type.trim().equals("")){
				type = "1";
				requestUrl = "/public/android/address/getlist?";
				titleView.setText("公共通讯录");
				// Shared books use a fixed owner name that matches their user_name row in
				// address_version. The personal book "0" keeps the login username.
				username = "public";
			}
			else if(type.equals("1")){
				requestUrl = "/public/android/address/getlist?";
				titleView.setText("公共通讯录");
				username = "public";
			}
			else if(type.equals("0")){
				requestUrl = "/public/android/address/getlist?";
				titleView.setText("个人通讯录");
			}
			else if(type.equals("-1")){
				requestUrl = "/public/android/address/getorganizelist?";
				username = "organize";
				titleView.setText("通讯录");
			}
		}
		requestPage(buildRequestParams(pageNum), pageNum);
		return view;
	}

	private void bindViews(View v){
		topBar = (TopBar)v.findViewById(R.id.topbar_addressgroup);
		leftButton = topBar.getLeftBtn();
		rightButton = topBar.getRightBtn();
		rightLeftButton = topBar.getRightLeftBtn();
		titleView = topBar.getTitle();
		listView = (ListView)v.findViewById(R.id.addressgroup_mylist);

		spinner = (Spinner)v.findViewById(R.id.spinner);
		searchInput = (EditText)v.findViewById(R.id.edit_input);
		searchLayout = (LinearLayout)v.findViewById(R.id.search_address_rel);
		// The search bar is made visible here whatever visibility the layout gives it.
		searchLayout.setVisibility(View.VISIBLE);
		commitButton = (Button)v.findViewById(R.id.btn_commit);

		source = this.getIntent().getStringExtra("from");
		if (source != null && "SMSActivity".equals(source))
			rightLeftButton.setVisibility(View.VISIBLE);
		else
			rightLeftButton.setVisibility(View.GONE);

		addressList = new ArrayList<AddressUserInfo>();
		// type must be a numeric string here: "-1" gives adapter mode -1, and a non-numeric value
		// makes parseInt throw NumberFormatException.
		if(type!=null && !type.equals("")){
			adapter = new AddresserAdapter(this,addressList,Integer.parseInt(type));
		}else{
			adapter = new AddresserAdapter(this,addressList,1);//默认公共通讯录
		}

		listView.setAdapter(adapter);

		ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,spinnerItems);
		stringArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(stringArrayAdapter);
	}

	private void bindListeners(){
		searchInput.addTextChangedListener(this);
		rightLeftButton.setOnClickListener(this);
		commitButton.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		listView.setOnScrollListener(new ListScrollListener(this));
		spinner.setOnItemSelectedListener(new SpinnerSelectListener2(this));
	}

	/**
	 * 保存当前查询的所有参数(包括条件op,cond,what等)
	 */
	public HashMap<String,String> buildRequestParams(int pageNum){
		HashMap<String,String> requestDataMap = new HashMap<String,String>();
		// clear() empties the previous map in place, and that map is the same object that earlier
		// requestPage calls passed to their callbacks.
		lastRequestParams.clear();
		requestDataMap.put("skey", SessionUtil.getSkey(this));
		// With a search launch, the intent's condition goes out under the keys searchCond,
		// searchWhat and searchOp. Otherwise the browse keys groupType and mode are sent. Both
		// branches send type and pagesize.
		if(searchOp!=null && !searchOp.equals("")){
			requestDataMap.put("searchCond", searchCond);
			requestDataMap.put("searchWhat", searchWhat);
			requestDataMap.put("searchOp", searchOp);
			requestDataMap.put("pagesize", pageSize + "");
			requestDataMap.put("type", type);
		}
		else{
			requestDataMap.put("groupType", groupType);
			requestDataMap.put("type",type);
			requestDataMap.put("mode",mode);
			requestDataMap.put("pagesize",pageSize+"");
		}
		lastRequestParams = requestDataMap;
		return requestDataMap;
	}

	public void requestPage(HashMap<String,String> to_request_data_map,int to_request_page_num){
		// pageNum is updated before the request is sent, so it already shows the requested page
		// while the reply is pending.
		pageNum = to_request_page_num;
		RequestVo vo = new RequestVo();
		vo.context = this;
		vo.requestUrl= requestUrl;
		// These puts change the caller's map itself; for page 2 of the public book it gains
		// pagenum "2" and is_public "1". Because that map is usually lastRequestParams, the keys
		// stay in it afterwards.
		to_request_data_map.put("pagenum",pageNum+"");
		to_request_data_map.put("skey", SessionUtil.getSkey(this));
		to_request_data_map.put("is_public",type);
		vo.requestDataMap = to_request_data_map;
		// The callback receives the requested page number and the same map object that was sent.
		RequestTask.create(AddresserListActivity.this,new AddressPageRequestCallback(this,vo,to_request_page_num,to_request_data_map)).execute();
	}

	/**
	 * 保存通讯录
	 * @param version:通讯录现在的版本
	 * @param params
	 * @param jsonList:存储address数据
	 * @return true
	 */
	public boolean saveAddresses(int version,Vector params,Vector jsonList){
		// Deletes every stored row for the current book, inserts one row per JSON object, then
		// writes the new version into address_version.
		SQLiteDatabase mydb = DatabaseHelper.openDatabase(AddresserListActivity.this);
		SharedPreferences sharedPreferences = getSharedPreferences("login_info",MODE_PRIVATE);
		// The owner name is read fresh from preferences, because the username field may already
		// have been replaced by "public" or "organize".
		String pinzh = sharedPreferences.getString("username", "");
		if(type.equals("1")){
			String sql = "delete from address where username='public'";
			mydb.execSQL(sql);
		}else if(type.equals("0")){
			String sql = "delete from address where username =?";
			mydb.execSQL(sql, new Object[]{pinzh});
		}else if(type.equals("-1")){
			String sql = "delete from address where username='organize'";
			mydb.execSQL(sql);
		}
		// This is an unchecked cast, so every element must be a JSONObject or the loop throws
		// ClassCastException.
		for(JSONObject jsonObj:(Vector<JSONObject>)jsonList){
			try {
				String sql = "INSERT INTO address " +
						"(ID,PERSON,JOB,TEL,POSTALCODE,EMAIL,MOBILE,INTRODUCTION,ADDRESS,USERNAME,ADDDATE,TYPE," +
						"FIRSTNAME,FAMILYNAME,MIDDLENAME,NICKNAME,STREET,CITY,PROVINCE,COUNTRY,FAX," +
						"COMPANYSTREET,COMPANYCITY,COMPANYPOSTCODE,COMPANYPROVICE,COMPANYCOUNTRY,OPERATIONWEB,OPERATIONPHONE,OPERATIONFAX," +
						"BEEPPAGER,COMPANY,DEPARTMENT,WEB,TYPEID,MSN,QQ,unit_code) VALUES (" +
						"?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				// getString throws JSONException when a key is absent. The catch below then skips
				// only that entry, but the earlier delete has already removed the old rows.
				String shortMobile = jsonObj.getString("shortMobile");
				// These are 37 values in the column order above: typeId fills both TYPE and
				// TYPEID, shortMobile goes into the MSN column, and unused columns get empty
				// strings.
				Object[] bindArgs = new Object[]{
						jsonObj.getString("id"),
						jsonObj.getString("person"), jsonObj.getString("job"),
						jsonObj.getString("tel"), "",
						jsonObj.getString("email"), jsonObj.getString("mobile"),
						jsonObj.getString("introduction"), jsonObj.getString("address"), jsonObj.getString("userName"), "", jsonObj.getString("typeId"),
						"", "", "",
						"", jsonObj.getString("street"), "", "", "",
						jsonObj.getString("fax"), "", "",
						jsonObj.getString("CompanyPostcode"), "", "",
						"", jsonObj.getString("operationPhone"),
						jsonObj.getString("operationFax"), "", jsonObj.getString("company"),
						jsonObj.getString("department"), jsonObj.getString("web"), jsonObj.getString("typeId"),
						shortMobile, jsonObj.getString("QQ"), jsonObj.getString("unitCode")
				};
				Log.i("AddressActivity", sql);
				mydb.execSQL(sql, bindArgs);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The owner chosen here mirrors the delete above: "public" for type 1, "organize" for -1,
		// and the login username otherwise.
		mydb.execSQL("update address_version set version="+version+" where user_name= ?",
				new Object[]{type.equals("1")?"public":(type.equals("-1")?"organize":pinzh)});
		mydb.close();
		return true;
	}

	/**
	 * 同步通讯录：读取或创建本地版本记录后请求服务器版本
	 */
	private void syncAddressVersion(){
		SQLiteDatabase mydb = DatabaseHelper.openDatabase(AddresserListActivity.this);
		Cursor cursor = null;
		// The owner key comes from createView, so the public book looks up "public" and the
		// personal book looks up the login name.
		cursor = mydb.rawQuery("SELECT count(*) FROM address_version where user_name = ?", new String[] {username});
		int count = 0;
		// count(*) returns one row, and this read takes its single value.
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			if(!cursor.isAfterLast()) {
				count = cursor.getInt(0);
				cursor.moveToNext();
			}
		}
		cursor.close();
		int version = 0;
		// On the first sync a row with version 0 is created, using a fixed id per book (1 public,
		// 2 personal, 3 organization), and the version sent onward stays 0.
		if(count==0){//手机表里是否存在其版本
			String date =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			if(type.equals("1")){
				mydb.execSQL("insert into address_version(id,user_name, version, unit_code, create_date)" +
						" values(1,'public', 0, 'root', '"+date+"')");
			}else if(type.equals("0")){
				mydb.execSQL("insert into address_version(id,user_name, version, unit_code, create_date)" +
						" values(2,?, 0, 'root', ?)", new Object[]{username, date});
			}else if(type.equals("-1")){
				mydb.execSQL("insert into address_version(id,user_name, version, unit_code, create_date)" +
						" values(3,'organize', 0, 'root', '"+date+"')");
			}
		}
		else{
			// When a row already exists, its stored version is read and used instead.
			cursor = mydb.rawQuery("SELECT version FROM address_version where user_name = ?", new String[] {username});
			if(cursor.getCount()>0){
				cursor.moveToFirst();
				if(!cursor.isAfterLast()) {
					version = cursor.getInt(0);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		// The database is closed before the network request starts. The local version is handed to
		// AddressVersionCallback along with the request.
		mydb.close();
		RequestVo vo = new RequestVo();
		vo.context = this;
		vo.requestUrl = "/public/android/address_version.jsp";
		HashMap<String,String> requestDataMap = new HashMap<String,String>();
		requestDataMap.put("skey", SessionUtil.getSkey(AddresserListActivity.this));
		requestDataMap.put("type", type);
		vo.requestDataMap = requestDataMap;
		RequestTask.create(AddresserListActivity.this,new AddressVersionCallback(this,vo,version)).execute();
	}


	@Override
	public void afterTextChanged(Editable s) {
		String input = searchInput.getText().toString();
		// The label follows the input: non-blank text shows "search", and blank text shows
		// "cancel", matching the two branches of the commit button.
		if(input!=null && !input.trim().equals(""))
			commitButton.setText(getResources().getString(R.string.search));
		else
			commitButton.setText(getResources().getString(R.string.cancel));
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v==rightLeftButton){
			Intent it = new Intent();
			// Result code 0 with an empty intent is returned to the caller, which matters when
			// this screen was opened from SMSActivity.
			this.setResult(0, it);
			finish();
		}else if(v==leftButton){
			finish();
		}else if(v==rightButton){
			syncAddressVersion();
		}else if(v==commitButton){
			String searchTxt = searchInput.getText().toString();
			String searchCond = null;
			// When the spinner field matches none of the three labels, searchCond stays null and
			// "cond" is sent as null.
			if(!"".equals(searchTxt)&&searchTxt.trim().length()!=0){//按条件检索
				if("姓名".equals(searchField)){
					searchCond = "name";
				}
				else if("手机号".equals(searchField)){
					searchCond = "mobile";
				}
				else if("短号".equals(searchField)){
					searchCond = "shortMobile";
				}
				HashMap<String,String> requestDataMap = new HashMap<String,String>();
				lastRequestParams.clear();
				requestDataMap.put("skey", SessionUtil.getSkey(this));
				requestDataMap.put("groupType", groupType);
				requestDataMap.put("type",type);
				requestDataMap.put("mode",mode);
				// The search uses the keys op, cond and what and restarts at page 1. The searchOp,
				// searchCond and searchWhat fields taken from the intent are left unchanged.
				requestDataMap.put("op", "search");
				requestDataMap.put("cond", searchCond);
				requestDataMap.put("pagesize", ""+pageSize);
				requestDataMap.put("what", searchTxt);
				lastRequestParams = requestDataMap;
				requestPage(requestDataMap, 1);
			}else{//显示所有
				HashMap<String,String> requestDataMap = new HashMap<String,String>();
				lastRequestParams.clear();
				requestDataMap.put("skey", SessionUtil.getSkey(this));
				requestDataMap.put("groupType", groupType);
				requestDataMap.put("type",type);
				requestDataMap.put("mode",mode);
				// Cancelling sends empty op, cond and what and reloads from page 1, which lists
				// the whole book again.
				requestDataMap.put("op", "");
				requestDataMap.put("cond", "");
				requestDataMap.put("pagesize", ""+pageSize);
				requestDataMap.put("what", "");
				lastRequestParams = requestDataMap;
				requestPage(requestDataMap, 1);
			}
		}
	}

	Handler handler = new AddresserHandler(this);
}
