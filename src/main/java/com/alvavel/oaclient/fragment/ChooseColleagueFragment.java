/*
 * Lets the user pick colleagues or recent contacts from a server-loaded, pinyin-sorted list with a
 * letter side bar, a substring search box and a select-all box. onActivityCreated reads the mode,
 * preselected user names and flow id from the arguments and calls initDate, which posts the
 * request, builds and sorts UserSortModel rows and marks preselected rows. Selection lives in the
 * static map returned by ChooseUserAdapter.getSelectedMap, keyed by row position in whichever list
 * is showing. Row clicks and the select-all box rewrite that map and pass the checked users to the
 * callback chosen by isColleague.
 */
package com.alvavel.oaclient.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.bpa.ui.widget.SideBar;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.adapter.user.ChooseUserAdapter;
import com.alvavel.oaclient.base.LoadingDialog;
import com.alvavel.oaclient.bean.UserPinyinComparator;
import com.alvavel.oaclient.bean.UserSortModel;
import com.alvavel.oaclient.bean.XddUsers;
import com.alvavel.oaclient.parser.CharacterParser;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseColleagueFragment extends ListFragment implements CompoundButton.OnCheckedChangeListener{	
	private CheckBox choose_all_cb;
	private TextView choose_all_tv;

	private int isColleague=0;//是不是同事（1:是同事;0:最近联系人）
	/**
	 * Comma-separated user names to preselect, compared with getUserName; null or empty means
	 * none.
	 */
	private String users="";//选中的人员


	private ChooseColleagueCallBack chooseColleagueCallBack;
	public void setChooseColleagueCallBack(ChooseColleagueCallBack chooseColleagueCallBack) {
		this.chooseColleagueCallBack = chooseColleagueCallBack;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chooseuser, container, false);
		choose_all_tv = (TextView) view.findViewById(R.id.choose_all_tv);
		choose_all_cb = (CheckBox) view.findViewById(R.id.chooseuser_all_ck);
		choose_all_cb.setOnCheckedChangeListener(this);
		searchEdittext=(EditText) view.findViewById(R.id.search_edittext);
		searchEdittext.setSelected(false);
		searchEdittext.clearFocus();//初始化的时候，获取焦点，然后清除焦点，这样点击界面的时候就不会直接弹出软键盘来
		searchEdittext.addTextChangedListener(new MyWatcher());				
		sideBar = (SideBar) view.findViewById(R.id.sidebar);
		dialog = (TextView) view.findViewById(R.id.dialog);
		sideBar.setTextView(dialog);

		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = userAdapter.getPositionForSection(s.charAt(0));
				// The position comes from the adapter currently set, which may be the search
				// adapter; -1 means no row starts with that letter, so the list is left where it
				// is.
				if (position != -1) {
					setSelection(position);
				}
			}
		});
		// The same list object is given to the adapter and later refilled in place by initDate.
		if(userSortModels==null){
			userSortModels=new ArrayList<UserSortModel>();
		}
		userAdapter = new ChooseUserAdapter(getActivity(), userSortModels);
		setListAdapter(userAdapter);
		return view;		
	}
	
	private CharacterParser characterParser;
	private List<UserSortModel> userSortModels;
	private UserPinyinComparator pinyinComparator;
	private ChooseUserAdapter userAdapter;
	private SideBar sideBar;
	private TextView dialog;
	private LoadingDialog loadingDialog;
	/**
	 * Only sent with the request in colleague mode.
	 */
	private int actionId;//流程ID
	
	@Override  
    public void onActivityCreated(Bundle savedInstanceState) {  
        super.onActivityCreated(savedInstanceState);
        /** 实例化汉字转拼音类*/
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new UserPinyinComparator();
		Bundle bundle = getArguments();
		if (bundle != null) {
			isColleague=bundle.getInt("isColleague");
			users=bundle.getString("users");
			actionId=bundle.getInt("actionId");
		}
		FragmentActivity fragmentActivity=getActivity();
		// Without an attached activity neither the dialog nor the load is started, and the list
		// stays empty.
		if (fragmentActivity != null) {
			loadingDialog = new LoadingDialog(fragmentActivity);
			initDate(fragmentActivity);
		}
    }
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Relies on each row view carrying a ChooseUserAdapter.ViewHolder as its tag.
		ChooseUserAdapter.ViewHolder viewHolder=(ChooseUserAdapter.ViewHolder) v.getTag();
		//点击选择用户
		if(!Constant.SINGLE_SELECTION_USER){
			viewHolder.getChooseuser_ck().toggle();
			ChooseUserAdapter.getSelectedMap().put(position,viewHolder.getChooseuser_ck().isChecked());
		}else{
			//单选人员
			viewHolder.getChooseuser_ck().toggle();
			// Single-select resets the map to false for each row of the showing list, then stores
			// the tapped row's new state. Example with five rows: tapping unchecked row 2 gives
			// {0:false,1:false,2:true,3:false,4:false}; tapping it again leaves all false and the
			// callback gets an empty list.
			if(ChooseUserAdapter.getSelectedMap()!=null&&ChooseUserAdapter.getSelectedMap().size()>0){
				ChooseUserAdapter.getSelectedMap().clear();
			}
			if(searchResults!=null&&searchResults.size()>0){
				for (int i = 0; i < searchResults.size(); i++) {
					ChooseUserAdapter.getSelectedMap().put(i,false);
				}
			}else{
				for (int i = 0; i < userSortModels.size(); i++) {
					ChooseUserAdapter.getSelectedMap().put(i,false);
				}
			}
			ChooseUserAdapter.getSelectedMap().put(position,viewHolder.getChooseuser_ck().isChecked());
			userAdapter.notifyDataSetChanged();
		}
		// Map keys are positions, so they are resolved against searchResults when a search has
		// matches and against userSortModels otherwise; a search with no matches falls back to the
		// full list.
		Iterator<Map.Entry<Integer, Boolean>> iterator = ChooseUserAdapter.getSelectedMap().entrySet().iterator();
		List<XddUsers> xddUsers=new ArrayList<XddUsers>();
		while(iterator.hasNext()){
			Map.Entry<Integer, Boolean> entry = iterator.next();
			boolean value = entry.getValue();
			Integer key = entry.getKey();
			if(value){
				if(searchResults!=null&&searchResults.size()>0){
					xddUsers.add(searchResults.get(key).getUsers());
				}else{
					xddUsers.add(userSortModels.get(key).getUsers());
				}
			}
		}		
		// One callback is used, chosen by isColleague, and the matching setter must have been
		// called before any click, as neither call is null-checked.
		if(isColleague==1){
			chooseColleagueCallBack.getColleagueUsers(xddUsers);
		}else{
			chooseRecentlyCallBack.geRecentlyUsers(xddUsers);
		}
	}
	
	/**
	 * 加载所有联系人
	 */
	public void initDate(final Context context) {
		// loadingDialog is created in onActivityCreated before the first call; the skey retry
		// below calls this method again and shows it again.
		loadingDialog.show();
		RequestParams requestParams = new RequestParams();
		requestParams.put("skey", MethodUtil.readSkey(context));
		String url="";
		// Colleague mode asks for all persons and adds actionId; any other value asks for recent
		// contacts without it.
		if(isColleague==1){
			url = MethodUtil.readWebUrl(getActivity())+Constant.GET_ALL_PERSON;
			requestParams.put("actionId", String.valueOf(actionId));
		}else{
			url = MethodUtil.readWebUrl(getActivity())+Constant.GET_RECENTLY_PERSON;
		}
		// 开始获取用户信息
		
		HttpUtil.post(url, requestParams, new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(JSONObject response) {
				try {
					if (response != null) {
						if(!response.isNull("res")){
							int res = response.getInt("res");
							if(res==0){
								JSONObject result = response.getJSONObject("result");
								// Gson turns result.datas into XddUsers objects through a
								// TypeToken so the generic list type is kept.
								Type type = new TypeToken<List<XddUsers>>() {}.getType();
								Gson gson = new Gson();
								JSONArray jsonArray = result.getJSONArray("datas");
								List<XddUsers> userlistString =gson.fromJson(jsonArray.toString(), type);
								if(userSortModels==null){
									userSortModels=new ArrayList<UserSortModel>();
								}
								List<UserSortModel> userSortModelList=filledData(userlistString);
								//已选择的人员数组
								String[] userArray = users != null ? users.split(",") : new String[0];
								int userNum=0;
								// For users "a,b" split gives two names; for an empty string it
								// returns one empty element, which is why userNum stays 0 unless
								// users is non-empty.
								if(users!=null&&!users.equals("")){
									userNum=userArray.length;//已经选择的人员数量
								}
								if(userSortModelList!=null&&userSortModelList.size()>0){
									// Sorting comes before the map is filled so each key refers to
									// a row in sorted order.
									Collections.sort(userSortModelList, pinyinComparator);
									// The list is refilled in place rather than replaced, keeping
									// the instance the adapter received in onCreateView.
									userSortModels.clear();
									userSortModels.addAll(userSortModelList);
									int userCounts=userSortModels.size();//全部的人员数量
									int matchedNum=0;
									for (int i = 0; i < userSortModels.size(); i++) {
										// Each row starts unselected and becomes selected when its
										// user name equals one preselected name. Example: users
										// "a,b" with rows a and c gives {0:true,1:false} and
										// matchedNum 1.
										ChooseUserAdapter.getSelectedMap().put(i,false);
										if(userArray!=null&&userNum>0){
											for (String user : userArray) {
												if(user.equals(userSortModels.get(i).getUsers().getUserName())){
													ChooseUserAdapter.getSelectedMap().put(i,true);
													matchedNum++;
													break;
												}
											}
										}
									}
									// This compares the count of rows matched by a preselected
									// name with the row count, e.g. 3 matched rows against 3 rows. setChecked fires
									// onCheckedChanged when the state changes, which rewrites the
									// map and invokes the callback.
									if(matchedNum==userCounts){
										choose_all_tv.setText("取消全选");
										choose_all_cb.setChecked(true);
									}else{
										choose_all_tv.setText("全选");
										choose_all_cb.setChecked(false);
									}
									userAdapter.notifyDataSetChanged();
								}
							}else if (res==-1) {// 获取失败
								if (context != null) {
									ToastUtil.showShortMessage(getActivity(), getResources().getString(R.string.request_failure));
								}
								
							} else if (res==-2) {// 分配的skey无效，重获后再次访问
								
								if (context != null) {
									// A new skey is fetched and, if that reports success, the
									// whole load is repeated with the same context.
									if (MethodUtil.getSkeyFromService(getActivity())) {
										initDate(context);
									}
								}	
							} 
						}
					} else {
						if (getActivity() != null) {
							ToastUtil.showShortMessage(getActivity(), getResources().getString(R.string.request_failure));
						}
					}
					
				} catch (Exception e) {
					// Any parse or lookup error is only logged and the remaining steps are
					// skipped.
					MyLogger.getLogger(ChooseColleagueFragment.class.getName()).e(e+"--"+e.getMessage());
				}
				
			}
			
			@Override
			public void onFailure(Throwable e) {
		
			}
			

			@Override
			public void onFinish() {
				// onFinish runs after success or failure, so the dialog is dismissed in both
				// cases.
				loadingDialog.dismiss();
				super.onFinish();
			}
		});
	}
	
	/**
	 * 为ListView填充数据
	 */
	private List<UserSortModel> filledData(List<XddUsers> users){
		List<UserSortModel> mSortList = new ArrayList<UserSortModel>();
		if(users!=null&&users.size()>0){
			for(int i=0; i<users.size(); i++){
				UserSortModel sortModel = new UserSortModel();
				XddUsers user=users.get(i);//用户数据
				// The id is the user's index in server order, set before sorting, so it differs
				// from list positions after the sort.
				user.setId(i);//设置位置标记
				sortModel.setUsers(user);//保存用户的全部数据
				//汉字转换成拼音
				String pinyin = characterParser.getSelling(user.getUserName());
				// The sort letter is the uppercased first pinyin character: a pinyin starting with
				// z gives Z, while an empty pinyin or one starting with a digit ends up as #.
				String sortString = pinyin.length() == 0 ? "#" : pinyin.substring(0, 1).toUpperCase();

				// 正则表达式，判断首字母是否是英文字母
				if(sortString.matches("[A-Z]")){
					sortModel.setSortLetters(sortString.toUpperCase());
				}else{
					sortModel.setSortLetters("#");
				}
				mSortList.add(sortModel);
			}
			return mSortList;
		} else {
			// Null or empty input yields null rather than an empty list; the caller checks for
			// that and then leaves the rows unchanged.
			return null;
		}
		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The whole map is rebuilt: cleared, then every row of the showing list set to isChecked.
		// When checking, any non-null searchResults is used even if empty; when unchecking, an
		// empty search falls back to userSortModels.
		if(ChooseUserAdapter.getSelectedMap()!=null && ChooseUserAdapter.getSelectedMap().size()>0){
			ChooseUserAdapter.getSelectedMap().clear();
		}
		if(isChecked){
			if(searchResults!=null){
				for (int i = 0; i < searchResults.size(); i++) {
					ChooseUserAdapter.getSelectedMap().put(i,true);
				}
			}else{
				for (int i = 0; i < userSortModels.size(); i++) {
					ChooseUserAdapter.getSelectedMap().put(i,true);
				}
			}
			choose_all_tv.setText("取消全选");
		}else{
			choose_all_tv.setText("全选");
			if(searchResults!=null&&searchResults.size()>0){
				for (int i = 0; i < searchResults.size(); i++) {
					ChooseUserAdapter.getSelectedMap().put(i,false);
				}
			}else{
				for (int i = 0; i < userSortModels.size(); i++) {
					ChooseUserAdapter.getSelectedMap().put(i,false);
				}
			}
		}
		// Checked positions are resolved to users as in onListItemClick and sent to the callback
		// picked by isColleague.
		Iterator<Map.Entry<Integer, Boolean>> iterator = ChooseUserAdapter.getSelectedMap().entrySet().iterator();
		List<XddUsers> xddUsers=new ArrayList<XddUsers>();
		while(iterator.hasNext()){
			Map.Entry<Integer, Boolean> entry = iterator.next();
			boolean value = entry.getValue();
			Integer key = entry.getKey();
			if(value){
				if(searchResults!=null&&searchResults.size()>0){
					xddUsers.add(searchResults.get(key).getUsers());
				}else{
					xddUsers.add(userSortModels.get(key).getUsers());
				}
			}
		}
		if(isColleague==1){
			chooseColleagueCallBack.getColleagueUsers(xddUsers);
		}else{
			chooseRecentlyCallBack.geRecentlyUsers(xddUsers);
		}
		userAdapter.notifyDataSetChanged();
	}
	
	/**检索结果*/
	private List<UserSortModel> searchResults;
	private EditText searchEdittext;
	/**检索监听*/
	public class MyWatcher implements TextWatcher{

		@SuppressLint("DefaultLocale")
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Pattern.quote makes the typed text a literal, case-sensitive substring; empty text
			// matches every string, so clearing the box copies all users into searchResults in
			// their sorted order.
			Pattern pattern = Pattern.compile(Pattern.quote(s.toString()));//字符串匹配规则
			//检索结果
			searchResults=new ArrayList<UserSortModel>();
			
			//遍历被检索的列表，找出同key有关的字段，并存入检索结果中
			int userCount=userSortModels==null?0:userSortModels.size();//用户的数量
			for (int i = 0; i < userCount; i++) {
				XddUsers user=userSortModels.get(i).getUsers();//当前的用户数据
				// A user matches when the text occurs in the real name or in the mobile number,
				// the latter passed through StrUtil.getNullStr first.
				Matcher namematcher = pattern.matcher(user.getRealName());//姓名
				Matcher mobilematcher = pattern.matcher(StrUtil.getNullStr(user.getMobile()));//电话
				if(namematcher.find()||mobilematcher.find()){//姓名或电话包含子串
					searchResults.add(userSortModels.get(i));//把匹配的用户放入检索结果
				}
				
			}
			// A new adapter is created on every keystroke. Its constructor resets the selection
			// map, whose keys are read against searchResults from now on.
			userAdapter=new ChooseUserAdapter(getActivity(), searchResults);
			setListAdapter(userAdapter);
		}

		@Override
		public void afterTextChanged(Editable s) {			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {			
		}
		
	}
	
	public void setChooseRecentlyCallBack(ChooseRecentlyCallBack chooseRecentlyCallBack) {
		this.chooseRecentlyCallBack = chooseRecentlyCallBack;
	}
	private ChooseRecentlyCallBack chooseRecentlyCallBack;
	
	public interface ChooseColleagueCallBack {
		public void getColleagueUsers(List<XddUsers> usersTree);
	}
	public interface ChooseRecentlyCallBack {
		public void geRecentlyUsers(List<XddUsers> usersTree);
	}
}
