/*
 * Lists contacts in one of two modes. With no cusId extra it shows all contacts with a search box,
 * a letter side bar and a title drop-down; with one, it shows only that customer's contacts.
 * onCreateView prepares the pinyin parser and comparator, reads the customer id, binds the views,
 * attaches listeners and posts the first list request, whose result goes to ContactsCallback built
 * with this activity. Every request carries customerId, the session key and the current action,
 * plus a name filter when searching. The search and cancel handlers empty the shared contacts list
 * before reloading. buildSortModels wraps raw contacts into sort models keyed by the first pinyin
 * letter, with "#" for anything else.
 */
package com.alvavel.oaclient.activity.sales;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.BaseActivity;
import com.alvavel.oaclient.adapter.sales.ContactAdapter;
import com.alvavel.oaclient.bean.sales.Contact;
import com.alvavel.oaclient.bean.sales.ContactSortModel;
import com.alvavel.oaclient.bean.sales.PinyinComparator;
import com.alvavel.oaclient.net.HttpClient;
import com.alvavel.oaclient.text.pinyin.CharacterParser;
import com.alvavel.oaclient.ui.widget.DropdownMenu;
import com.alvavel.oaclient.ui.widget.PullToRefreshListView;
import com.alvavel.oaclient.ui.widget.SideBar;
import com.alvavel.oaclient.util.SessionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 显示联系人的一个界面
 * 
 */
public class CrmContactActivity extends BaseActivity {
	// 列表控件
	PullToRefreshListView listView;
	// 适配器
	ContactAdapter adapter;

	// 搜索相关
	private EditText searchEdit;
	private ImageButton cancelSearchBtn;
	private Button searchBtn;
	private String keyword;
	// 拼音匹配类
	private CharacterParser characterParser;
	// 侧边字母栏
	private SideBar sideBar;
	private TextView dialogText;
	PinyinComparator pinyinComparator;
	private TopBar topBar;
	private ImageButton leftBtn;
	// 无数据控件
	LinearLayout noDataLayout;
	RelativeLayout contentLayout;
	TextView dataContextText;
	// 选中客户的id
	long customerId;
	private ImageButton rightBtn;
	private LinearLayout searchLayout;
	// 下拉菜单
	DropdownMenu popupMenu;
	TextView titleText;
	/**
	 * Labels for the title drop-down, which exists only when no customer id is set.
	 */
	String tabTitles[] = new String[] { "我的联系人", "联系人管理" };
	// 选中条目
	String action = "";

	/**
	 * The search and cancel handlers empty this list in place rather than replacing it, so every
	 * reference to it sees the change.
	 */
	List<ContactSortModel> contacts = null;
	int page = 1;
	int total = 0;

	@Override
	public View onCreateView() {
		View view = getLayoutInflater().inflate(R.layout.activity_crm_contact,
				null);
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		customerId = getIntent().getLongExtra("cusId", 0);
		initViews(view);
		initListeners();
		loadContacts(null);
		return view;
	}

	/**
	 * 解析联系人数据
	 * 
	 * @param contacts
	 */
	private List<ContactSortModel> buildSortModels(List<Contact> contacts) {
		List<ContactSortModel> data = new ArrayList<ContactSortModel>();
		// A null or empty input returns null rather than an empty list, so a caller must check for
		// null.
		if (contacts != null && contacts.size() > 0) {
			for (Contact contact : contacts) {
				ContactSortModel fsm = new ContactSortModel();
				fsm.setContact(contact);
				String pinyin = characterParser
						.getPinyin(contact.getName());
				// Takes the first pinyin character in upper case. For example, pinyin "zhang"
				// gives "Z", while a pinyin that starts with a digit falls outside A to Z and gets
				// "#".
				String sortString = pinyin.substring(0, 1).toUpperCase();
				if (sortString.matches("[A-Z]")) {
					fsm.setSortLetters(sortString.toUpperCase());
				} else {
					fsm.setSortLetters("#");
				}
				data.add(fsm);
			}
			return data;
		} else {
			return null;
		}
	}

	/**
	 * 初始化视图
	 */
	private void initViews(View v) {
		// 搜索框
		searchEdit = (EditText) v.findViewById(R.id.pro_search_content);
		searchLayout = (LinearLayout) v.findViewById(R.id.crm_contact_search);

		cancelSearchBtn = (ImageButton) v.findViewById(R.id.cancel_search);
		searchBtn = (Button) v.findViewById(R.id.product_search_btn);
		searchEdit.setHint(getResources().getString(R.string.crm_contact_search));
		// 列表
		listView = (PullToRefreshListView) v.findViewById(R.id.crm_contact_list);
		if (contacts == null) {
			contacts = new ArrayList<ContactSortModel>();
		}
		// 控制侧边按钮是否显示
		sideBar = (SideBar) v.findViewById(R.id.sidebar);
		// With a customer id set, the side bar and search box are hidden and only that customer's
		// contacts are listed.
		if (customerId == 0) {
			sideBar.setVisibility(View.VISIBLE);
			searchLayout.setVisibility(View.VISIBLE);
		} else {
			sideBar.setVisibility(View.GONE);
			searchLayout.setVisibility(View.GONE);
		}
		dialogText = (TextView) v.findViewById(R.id.dialog);
		sideBar.setTextView(dialogText);
		// 顶部
		topBar = (TopBar) v.findViewById(R.id.crm_contact_topbar);
		leftBtn = topBar.getLeftBtn();
		rightBtn = topBar.getRightBtn();
		// 无数据界面
		noDataLayout = (LinearLayout) v.findViewById(R.id.crm_nodate_linear);
		contentLayout = (RelativeLayout) v.findViewById(R.id.crm_contact_real);
		dataContextText = (TextView) v.findViewById(R.id.data_context_tv);
		// 注意 点击中间文字的时候弹出下拉菜单
		titleText = topBar.getTitle();
		// Only when no customer id is set does the title get a 15 by 15 down arrow and a drop-down
		// menu. Otherwise popupMenu stays null, which is why initListeners checks the same
		// condition before using it.
		if (customerId == 0) {
			Drawable drawable = getResources().getDrawable(
					R.drawable.down_menu_normal);
			drawable.setBounds(0, 0, 15, 15);
			titleText.setCompoundDrawables(null, null, drawable, null);
			titleText.setCompoundDrawablePadding(5);
			popupMenu = new DropdownMenu(this);
			popupMenu.setItems(tabTitles);
		}
	}

	/**
	 * 事件监听
	 */
	private void initListeners() {
		if (customerId == 0) {
			popupMenu.setOnItemSelectedListener(new MenuItemListener(this));
			titleText.setOnClickListener(new TitleClickListener(this));
		}
		rightBtn.setOnClickListener(new ContactRightClickListener(this));
		leftBtn.setOnClickListener(new ContactLeftClickListener(this));
		cancelSearchBtn.setOnClickListener(this);
		searchBtn.setOnClickListener(this);

		searchEdit.addTextChangedListener(this);
		listView.setonRefreshListener(new ContactRefreshListener(this));
		sideBar.setOnTouchingLetterChangedListener(new SideBarListener(this));

	}

	/**
	 * Caller parameters are copied first. customerId, skey and action are put afterwards, so they
	 * replace same-named entries; action starts as an empty string.
	 */
	public void loadContacts(HashMap<String, String> params) {
		// 创建请求路径
		String uri = SessionUtil.getServerUrl(this)
				+ "/public/android/sales/linkManList";
		RequestParams param = null;
		if (params != null) {
			param = new RequestParams(params);
		} else {
			param = new RequestParams();
		}
		param.put("customerId", String.valueOf(customerId));
		param.put("skey", SessionUtil.getSkey(this));
		param.put("action", action);
		HttpClient.post(uri, param, new ContactsCallback(this));
	}

	@Override
	public void afterTextChanged(Editable arg0) {
		String content = searchEdit.getText().toString();
		// Shows the cancel and search buttons once the box holds non-blank text. Only the cancel
		// handler hides them again.
		if ((content != null) && (!content.trim().equals(""))) {
			cancelSearchBtn.setVisibility(View.VISIBLE);
			searchBtn.setVisibility(View.VISIBLE);
		}
	}

	public void goBack() {
		Intent it = null;
		if (customerId == 0) {
			it = new Intent(this, CusRealManagerActivity.class);
		} else {
			it = new Intent(this, CrmCustomerDetailActivity.class);
			it.putExtra("cusId", customerId);
		}
		startActivity(it);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.product_search_btn: {
			keyword = searchEdit.getText().toString();
			// A blank or whitespace-only keyword does nothing. Otherwise the list is emptied and
			// reloaded with the keyword as the name filter.
			if (keyword != null && !keyword.trim().equals("")) {
				// 参数列表
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("name", keyword);
				// Calling removeAll with the list itself empties it in place.
				contacts.removeAll(contacts);
				// 重新加载数据
				loadContacts(param);
			}
			break;
		}
		case R.id.cancel_search: {
			// Cancelling hides both buttons, clears the box, empties the list and reloads with no
			// name filter.
			cancelSearchBtn.setVisibility(View.GONE);
			searchBtn.setVisibility(View.GONE);
			searchEdit.setText("");
			contacts.removeAll(contacts);
			loadContacts(null);
			break;
		}
		}
		// The superclass handler runs for every click, after the search cases above.
		super.onClick(v);

	}

	/**
	 * 回退监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the key press triggers goBack; super.onKeyDown runs in every case.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			goBack();
		}
		return super.onKeyDown(keyCode, event);
	}
}
