/*
 * Shows a paged, searchable list of CRM contacts fetched from the server, sorted by pinyin initial
 * with a letter side bar, in one of three modes: standalone, scoped to one customer (cusId), or as
 * a single-choice picker for a form (isFormModule). getView reads the intent extras, binds views,
 * wires listeners, builds the adapter over contactSortList and calls initDate for the first page.
 * initDate posts the filters and page number and appends the returned contacts to that shared
 * list, which the adapter displays. Search, cancel, menu choice and pull-to-refresh reset pagenum
 * to 1 before reloading, while load-more increments it so pages accumulate. In picker mode the
 * checked contact arrives through getChooseContact and is handed back to the caller with
 * setResult.
 */
package com.alvavel.oaclient.activity.crm;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.bpa.ui.widget.PopMenu;
import com.alvavel.bpa.ui.widget.SideBar;
import com.alvavel.bpa.ui.widget.autoload.XListView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.visual.ModuleInitActivity;
import com.alvavel.oaclient.adapter.crm.CrmContactAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.crm.Contact;
import com.alvavel.oaclient.bean.crm.ContactSortModel;
import com.alvavel.oaclient.bean.crm.PinyinComparator;
import com.alvavel.oaclient.parser.CharacterParser;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the XListView listener for pull-to-refresh and load-more, and as the adapter's check
 * listener so a tapped row updates checkContact.
 */
public class CrmContactActivity extends BaseActivity implements XListView.IXListViewListener,
        CrmContactAdapter.MyCheckedChangeListener {

    private Intent intent;
    private TopBar crm_contact_topbar;
    private Button leftBtn, conSearchBtn, rightBtn;
    private CharacterParser characterParser;
    private PinyinComparator pinyinComparator;
    private SideBar sideBar;
    private TextView dialog, data_context_tv;
    private TextView title;
    private ImageButton cancelSearchBtn;
    private EditText conSearchEditText;
    private CrmContactAdapter contactAdapter;
    private XListView contactListView;
    private PopMenu popMenu;
    /**
     * The one list instance given to the adapter in getView; it is emptied in place with removeAll
     * or clear rather than replaced, so the adapter keeps seeing the rows that initDate appends.
     */
    private List<ContactSortModel> contactSortList = null;
    private Handler mHandler;
    //上拉下拉
    private int pagenum = 1;
    private int total = 0;

    private LinearLayout noContentLinear;
    private RelativeLayout contactContentReal;
    private LinearLayout crmContactSearch;
    /**
     * action is sent as-is: "" in standalone mode or after menu item 0, "manage" otherwise;
     * contactName stays null until a search and is sent as an empty string through getNullStr.
     */
    private String action = "", selectValue = "", contactName, code = "";
    /**
     * 0 means no customer scope; it selects the standalone layout and the pinyin sort in initDate.
     */
    private long cusId;
    private boolean isFormModule = false;
    /**
     * The picker's current choice; when opened with a "value" extra it starts with only the id
     * set, and initAdapterMap fills in the name once the matching row loads.
     */
    private Contact checkContact = null;


    @Override
    public View getView() {
        View view = getLayoutInflater().inflate(R.layout.activity_crm_contact, null);
        intent = getIntent();
        isFormModule = intent.getBooleanExtra("isFormModule", false);
        selectValue = StrUtil.getNullStr(intent.getStringExtra("value"));
        code = StrUtil.getNullStr(intent.getStringExtra("code"));
        if (!selectValue.equals("")) {
            checkContact = new Contact();
            // Long.parseLong throws if the "value" extra is not a plain number, so callers must
            // pass a numeric id.
            checkContact.setId(Long.parseLong(selectValue));
        }
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparator();
        mHandler = new Handler();
        cusId = getIntent().getLongExtra("cusId", 0);
        // findViewById must come first: it creates contactSortList and popMenu, which the
        // listeners and the adapter below depend on.
        findViewById(view);
        setListener();
        contactAdapter = new CrmContactAdapter(this, contactSortList, cusId);
        contactAdapter.setMyCheckedChangeListener(this);
        contactListView.setAdapter(contactAdapter);
        initDate();

        return view;
    }

    private void findViewById(View view) {
        conSearchEditText = (EditText) view.findViewById(R.id.pro_search_content);
        crmContactSearch = (LinearLayout) view.findViewById(R.id.crm_contact_search);
        cancelSearchBtn = (ImageButton) view.findViewById(R.id.cancel_search);
        conSearchBtn = (Button) view.findViewById(R.id.product_search_btn);
        conSearchEditText.setHint(getResources().getString(R.string.crm_contact_search));
        contactListView = (XListView) view.findViewById(R.id.crm_contact_list);
        // Load-more stays enabled; onLoadMore itself checks total before requesting another page.
        contactListView.setPullLoadEnable(true);
        contactListView.setXListViewListener(this);
        if (contactSortList == null) {
            contactSortList = new ArrayList<ContactSortModel>();
        }

        sideBar = (SideBar) view.findViewById(R.id.sidebar);
        dialog = (TextView) view.findViewById(R.id.dialog);
        sideBar.setTextView(dialog);

        //返回-标题-添加联系人
        crm_contact_topbar = (TopBar) view.findViewById(R.id.crm_contact_topbar);
        leftBtn = crm_contact_topbar.getLeftBtn();
        rightBtn = crm_contact_topbar.getRightBtn();
        Drawable drawable = getResources().getDrawable(R.drawable.add_icon);
        rightBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

        noContentLinear = (LinearLayout) view.findViewById(R.id.crm_nodate_linear);
        contactContentReal = (RelativeLayout) view.findViewById(R.id.crm_contact_real);
        data_context_tv = (TextView) view.findViewById(R.id.data_context_tv);
        title = crm_contact_topbar.getTitle();
        // Only the standalone screen gets the drop-down title and popMenu, so popMenu stays null
        // in the other two modes.
        if (cusId == 0 && !isFormModule) {
            action = "";
            crmContactSearch.setVisibility(View.VISIBLE);
            Drawable contactDrawable = getResources().getDrawable(
                    R.drawable.down_menu_normal);
            contactDrawable.setBounds(0, 0, 15, 15);

            title.setCompoundDrawables(null, null, contactDrawable, null);
            title.setCompoundDrawablePadding(5);

            popMenu = new PopMenu(this);
            popMenu.addItems(getResources()
                    .getStringArray(R.array.contactMenu));
        } else {
            // Customer-scoped and picker screens always request with "manage"; only the picker
            // keeps the search bar.
            action = "manage";
            if (isFormModule) {
                // In picker mode the right button shows the complete icon and acts as the confirm
                // button.
                rightBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.complete), null);
            }
            if (isFormModule) {
                crmContactSearch.setVisibility(View.VISIBLE);
            } else {
                crmContactSearch.setVisibility(View.GONE);
            }
        }
    }

    private void setListener() {
        // Same condition under which findViewById created popMenu; without it these calls would
        // hit a null menu.
        if (!isFormModule && cusId == 0) {
            popMenu.setOnItemClickListener(new PopMenu.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    Drawable drawableTop = getResources().getDrawable(
                            R.drawable.down_menu_normal);
                    drawableTop.setBounds(0, 0, 20, 20);

                    title.setCompoundDrawables(null, null, drawableTop, null);
                    title.setCompoundDrawablePadding(5);
                    popMenu.setSelectPosition(position);
                    title.setText(getResources().getStringArray(
                            R.array.contactMenu)[position]);
                    // Calling removeAll with the list itself empties it, so the chosen filter
                    // starts from an empty list at page 1.
                    contactSortList.removeAll(contactSortList);
                    // Item 0 replaces the menu text with the plain contacts title and clears
                    // action; every other item requests with "manage".
                    if (position == 0) {
                        title.setText(getResources().getString(R.string.crm_linkmans));
                        pagenum = 1;
                        action = "";
                        initDate();
                    } else {
                        pagenum = 1;
                        action = "manage";
                        initDate();
                    }
                }
            });

            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Drawable drawableBottom = getResources().getDrawable(
                            R.drawable.up_menu_foucs);
                    drawableBottom.setBounds(0, 0, 20, 20);
                    title.setCompoundDrawables(null, null, drawableBottom, null);
                    title.setCompoundDrawablePadding(5);
                    popMenu.showAsDropDown(arg0);
                }
            });
        }

        rightBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Picker confirm: refuses to close without a choice, then returns the id as
                // "value", the name as "text" and the caller's own "code" so it can tell which
                // field was being filled.
                if (isFormModule) {
                    if (checkContact == null) {
                        ToastUtil.showShortMessage(CrmContactActivity.this, "请先选择联系人!");
                        return;
                    }
                    Intent intent = new Intent(CrmContactActivity.this, ModuleInitActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("value", String.valueOf(checkContact.getId()));
                    bundle.putString("text", StrUtil.getNullStr(checkContact.getName()));
                    bundle.putString("code", code);
                    intent.putExtras(bundle);
                    CrmContactActivity.this.setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // Otherwise opens the form screen to insert a new sales_linkman record,
                    // linking it to the customer when one is in scope, and closes this list.
                    Intent intent = new Intent(CrmContactActivity.this, ModuleInitActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("operation", Constant.INSERT);
                    bundle.putString("formCode", "sales_linkman");
                    bundle.putString("title", getResources().getString(R.string.crm_add_contact));
                    if (cusId != 0) {
                        bundle.putLong("relate_id", cusId);
                        bundle.putString("relate_name", "cusId");
                    }
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                }

            }
        });

        leftBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                backAction();
            }
        });

        cancelSearchBtn.setOnClickListener(this);
        conSearchBtn.setOnClickListener(this);
        conSearchEditText.addTextChangedListener(this);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = contactAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    contactListView.setSelection(position + contactListView.getHeaderViewsCount());
                }
            }
        });
    }

    /**
     * 初始化数据
     */
    public void initDate() {
        // The server filters by name and customer, authenticates with the stored skey, and returns
        // the page given by pagenum.
        RequestParams params = new RequestParams();
        params.put("name", StrUtil.getNullStr(contactName));
        params.put("customerId", String.valueOf(cusId));
        params.put("skey", MethodUtil.readSkey(this));
        params.put("action", action);
        params.put("pagenum", String.valueOf(pagenum));

        String url = MethodUtil.readWebUrl(this) + "/public/android/sales/linkManList";
        HttpUtil.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
                try {
                    if (result != null) {
                        if (!result.isNull("res")) {
                            int res = result.getInt("res");
                            if (res == 0) {
                                // total is overwritten on every page, so load-more always checks
                                // against the latest server count.
                                total = result.getInt("total");
                                JSONObject resultObject = result.getJSONObject("result");
                                Type listType = new TypeToken<List<Contact>>() {
                                }.getType();
                                Gson gson = new Gson();
                                // The contacts arrive as a JSON array under result.linkmans and
                                // are mapped to Contact objects by Gson.
                                List<Contact> contactList = gson.fromJson(resultObject.getJSONArray("linkmans").toString(), listType);
                                // filledData returns null for an empty page, which leaves the list
                                // unchanged.
                                List<ContactSortModel> contacts = filledData(contactList);
                                if (contacts != null) {
                                    contactSortList.addAll(contacts);
                                }

                                // Only the unscoped list is sorted, and the whole accumulated list
                                // is re-sorted on each page, so rows loaded earlier can move.
                                if (cusId == 0) {
                                    Collections.sort(contactSortList, pinyinComparator);
                                }
                                if (contactSortList != null && contactSortList.size() > 0) {
                                    noContentLinear.setVisibility(View.GONE);
                                    contactContentReal.setVisibility(View.VISIBLE);
                                    // Must run after the sort because the selection map is keyed
                                    // by row index.
                                    initAdapterMap();
                                } else {
                                    data_context_tv.setText(getResources().getString(R.string.no_content));
                                    noContentLinear.setVisibility(View.VISIBLE);
                                    contactContentReal.setVisibility(View.GONE);
                                }
                                contactAdapter.notifyDataSetChanged();
                            } else if (res == -1) {
                                String msg = result.getString("msg");
                                data_context_tv.setText(msg);
                                noContentLinear.setVisibility(View.VISIBLE);
                                contactContentReal.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        // A null body triggers a fresh skey fetch and asks the user to retry.
                        MethodUtil.getSkeyFromService(CrmContactActivity.this);
                        Toast.makeText(CrmContactActivity.this, "服务器请求失败 ，请重新请求！", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    Log.e("hck", ex.toString());
                }
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                super.onFailure(e, errorResponse);
                // Rolls the page back so the next load-more asks for the same page again: a failed
                // page 3 leaves pagenum at 2, and the next load-more requests 3 again. Page 1 is
                // never decremented.
                if (pagenum > 1) {
                    pagenum--;
                }
                Toast.makeText(CrmContactActivity.this, "服务器请求失败 ，请重新请求！", Toast.LENGTH_LONG).show();
            }
        });
    }


    @Override
    public void afterTextChanged(Editable arg0) {
        String edtSearchContent = conSearchEditText.getText().toString();
        // Typing only reveals the buttons; nothing hides them again except cancel.
        if (edtSearchContent != null && !edtSearchContent.trim().equals("")) {
            cancelSearchBtn.setVisibility(View.VISIBLE);
            conSearchBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Clears the search text and filter and reloads the unfiltered list from page 1.
            case R.id.cancel_search:
                pagenum = 1;
                cancelSearchBtn.setVisibility(View.GONE);
                conSearchBtn.setVisibility(View.GONE);
                conSearchEditText.setText("");
                contactName = "";
                contactSortList.removeAll(contactSortList);
                initDate();
                break;
            // pagenum and the picker choice are reset even when the box is blank, but a blank
            // search does not reload or clear the list.
            case R.id.product_search_btn:
                pagenum = 1;
                checkContact = null;
                contactName = conSearchEditText.getText().toString();
                if (contactName != null && !contactName.trim().equals("")) {
                    contactSortList.removeAll(contactSortList);
                    initDate();
                }
                break;
        }
        // Passes the click on to BaseActivity after handling this screen's buttons.
        super.onClick(v);
    }


    /**
     * 为ListView 填充数据
     */
    private List<ContactSortModel> filledData(List<Contact> contacts) {
        // Local list that shadows the field; the caller appends it to the field.
        List<ContactSortModel> contactSortList = new ArrayList<ContactSortModel>();
        if (contacts != null && contacts.size() > 0) {
            for (Contact contact : contacts) {
                ContactSortModel contactSortModel = new ContactSortModel();
                contactSortModel.setContact(contact);
                //汉字转化一拼音 字符串
                String pinyin = characterParser.getSelling(contact.getName());
                // Uses the first pinyin letter in upper case, for example "Z" for a pinyin string
                // beginning with "z"; an empty result or any non A-Z first character is grouped
                // under "#".
                String sortString = pinyin.length() == 0 ? "#" : pinyin.substring(0, 1)
                        .toUpperCase();
                if (sortString.matches("[A-Z]")) {
                    contactSortModel.setSortLetters(sortString.toUpperCase());
                } else {
                    contactSortModel.setSortLetters("#");
                }
                contactSortList.add(contactSortModel);
            }

        } else {
            // Null rather than an empty list, which the caller in initDate checks for.
            return null;
        }

        return contactSortList;
    }

    /**
     * The picker returns RESULT_OK with no data, so the caller must accept a null intent; the
     * other modes reopen the customer list or that customer's detail before closing.
     */
    public void backAction() {
        if (isFormModule) {
            setResult(RESULT_OK, null);
        } else {
            if (cusId == 0) {
                startActivity(new Intent(CrmContactActivity.this, CusRealManagerActivity.class));
            } else {
                Intent intent = new Intent(CrmContactActivity.this, CrmCustomerDetailActivity.class);
                intent.putExtra("cusId", cusId);
                startActivity(intent);
            }
        }
        this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // backAction already finishes the screen, and the key event is still passed to super
        // afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            backAction();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stops both the refresh and the load-more indicators whichever one started, and sets the
     * fixed refresh-time label.
     */
    private void onLoad() {
        contactListView.stopRefresh();
        contactListView.stopLoadMore();
        contactListView.setRefreshTime("刚刚");
    }

    @Override
    public void onRefresh() {
        // Runs after a two-second delay; onLoad is called right after the request is sent, not
        // when its response arrives.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                pagenum = 1;
                // The list is emptied and shown empty before page 1 is requested again.
                contactSortList.clear();
                contactAdapter.notifyDataSetChanged();
                initDate();
                onLoad();
            }
        }, 2000);
    }

    @Override
    public void onLoadMore() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Asks for another page only while rows remain: with total 25 and 20 loaded, page
                // 2 is requested; with 25 loaded, nothing is sent.
                if (contactSortList.size() < total) {
                    pagenum++;
                    initDate();
                }
                onLoad();
            }
        }, 2000);
    }

    @Override
    public void getChooseContact(Contact contact) {
        // Called by the adapter when a row is checked; the right button's picker branch reads it.
        checkContact = contact;
    }

    /**
     * The selection map is static on CrmContactAdapter, so it is cleared and rebuilt by row index
     * after every load: only the row whose id matches checkContact is flagged true, and all other
     * rows are flagged false.
     */
    public void initAdapterMap() {
        if (isFormModule) {
            contactAdapter.setIsShow(true);
            if (CrmContactAdapter.getSelectedMap() != null && CrmContactAdapter.getSelectedMap().size() > 0) {
                CrmContactAdapter.getSelectedMap().clear();
            }
            for (int i = 0; i < contactSortList.size(); i++) {
                if (checkContact != null) {
                    if (contactSortList.get(i).getContact().getId() == checkContact.getId()) {
                        // A choice seeded from the "value" extra has no name yet, so the loaded
                        // row supplies the name that the confirm button returns as "text".
                        if (StrUtil.getNullStr(checkContact.getName()).equals("")) {
                            checkContact.setName(contactSortList.get(i).getContact().getName());
                        }
                        CrmContactAdapter.getSelectedMap().put(i, true);
                    } else {
                        CrmContactAdapter.getSelectedMap().put(i, false);
                    }
                } else {
                    CrmContactAdapter.getSelectedMap().put(i, false);
                }
            }
        } else {
            contactAdapter.setIsShow(false);
        }
    }

    @Override
    protected void onDestroy() {
        // A refresh still waiting out its delay must not run on the closed screen.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
