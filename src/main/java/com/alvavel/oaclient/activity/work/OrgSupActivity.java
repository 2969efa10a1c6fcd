/*
 * Shows one level of an organisation tree for supervision work, starting from the Org passed in
 * the extras or from a built-in root whose code is "root". getDataFromService posts a department
 * code and adds the returned children to list, which the adapter shows directly. The same reply
 * updates parentCode and the title. Tapping a department clears the list and loads that
 * department's children, while tapping any other entry opens LeaderWorkActivity with that Org and
 * closes this screen. Back walks up through the last parentCode, and leaves for MainXdbActivity
 * once the server reports "-1".
 */
package com.alvavel.oaclient.activity.work;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.bpa.ui.widget.SlidingLinearLayout;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.adapter.work.OrgSuperviseAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.Org;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrgSupActivity extends BaseActivity {
    private TopBar topbar_org_sup;
    private Button leftBtnBack;
    private SlidingLinearLayout orgSupContentLinear;
    private TextView titleTv;
    private LinearLayout noContentLinear;

    /**
     * The current node. It starts as the passed or built-in root, then becomes whichever entry was
     * tapped last.
     */
    private Org org = null;
    private ListView myList;
    /**
     * Backing list shared with the adapter. It is changed in place, so
     * adapter.notifyDataSetChanged must follow each change.
     */
    private List<Org> list;
    private OrgSuperviseAdapter adapter;
    /**
     * Parent code from the last reply. It stays "" until a reply contains one, so back before then
     * requests the empty code.
     */
    private String parentCode = "";
    private String deptName = "";


    @Override
    public View getView() {
        Bundle bundle = getIntent().getExtras();
        // With no extras, a built-in root is used: id 0, code "root", parent "-1", typed as a
        // department. Otherwise the Org comes from the "ORG_SER_KEY" extra, the same key this
        // screen uses when it opens LeaderWorkActivity.
        if (bundle == null) {
            if (org == null) {
                org = new Org();
                org.setId(0);
                org.setdCode("root");
                org.setdName("全部");
                org.setdParentCode("-1");
                org.setType(BaseActivity.DEPT);
            }
        } else {
            org = (Org) bundle.getSerializable("ORG_SER_KEY");
        }
        View view = this.getLayoutInflater()
                .inflate(R.layout.activity_org_sup, null);
        this.initView(view);
        this.setLisener();

        return view;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void initView(View view) {
        myList = (ListView) view.findViewById(R.id.org_sup_mylist);
        topbar_org_sup = (TopBar) view.findViewById(R.id.topbar_org_sup);
        leftBtnBack = topbar_org_sup.getLeftBtn();
        titleTv = topbar_org_sup.getTitle();
        if (org != null)
            titleTv.setText("督办(" + StrUtil.getNullStr(org.getdName()) + ")");
        noContentLinear = (LinearLayout) view.findViewById(R.id.org_sup_nodate_linear);
        orgSupContentLinear = (SlidingLinearLayout) view.findViewById(R.id.org_sup_linear);
        // An existing list is kept, so the adapter created below wraps the same instance that
        // later replies fill.
        if (null == list)
            list = new ArrayList<Org>();
        adapter = new OrgSuperviseAdapter(list, this);
        myList.setAdapter(adapter);
        if (org != null) {
            // The first level loads at once: the current Org's code, or "root" if there is no Org.
            getDataFromService(StrUtil.getNullStr(org.getdCode()));
        } else {
            getDataFromService("root");
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == leftBtnBack) {
            backAction();
        }
    }

    /**
     * 请求网络，获取数据
     */
    public void getDataFromService(final String code) {
        this.showDialog(0);
        RequestParams params = new RequestParams();
        params.put("skey", MethodUtil.readSkey(OrgSupActivity.this));
        // The code goes through StrUtil.getNullStr, as other strings in this file do before use.
        params.put("deptCode", StrUtil.getNullStr(code));
        HttpUtil.post(MethodUtil.readWebUrl(this) + "/public/android/mywork/orgSupervise", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response != null) {
                        if (!response.isNull("res")) {
                            int res = response.getInt("res");
                            //成功
                            if (res == 0) {
                                JSONObject jsonObject = response.getJSONObject("result");
                                int returnCode = jsonObject.getInt("returnCode");
                                if (!jsonObject.isNull("parentCode")) {
                                    // parentCode is replaced only when the reply has one, so an
                                    // earlier value stays if the key is absent. Back uses this
                                    // value.
                                    parentCode = jsonObject.getString("parentCode");
                                }
                                if (!jsonObject.isNull("deptName")) {
                                    deptName = jsonObject.getString("deptName");
                                    titleTv.setText("督办(" + deptName + ")");
                                }
                                //服务器请求成功
                                if (returnCode == 0) {
                                    // "datas" is read only when returnCode is 0. It is turned into
                                    // Org objects with Gson using the TypeToken list type.
                                    JSONArray jsonArray = jsonObject.getJSONArray("datas");
                                    Type jsonType = new TypeToken<List<Org>>() {
                                    }.getType();
                                    Gson gson = new Gson();
                                    List<Org> datas = gson.fromJson(jsonArray.toString(), jsonType);
                                    // New entries are added to what is already there. Callers that
                                    // change level clear the list first, so only the new level's
                                    // children are shown.
                                    list.addAll(datas);
                                    noContentLinear.setVisibility(View.GONE);
                                    orgSupContentLinear.setVisibility(View.VISIBLE);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    // A non-zero returnCode shows the "no content" view and leaves
                                    // list unchanged.
                                    noContentLinear.setVisibility(View.VISIBLE);
                                    orgSupContentLinear.setVisibility(View.GONE);
                                }
                            } else if (res == -1) {
                                ToastUtil.showShortMessage(OrgSupActivity.this, getResources().getString(R.string.request_failure));
                            } else if (res == -2) {
                                // res -2: the skey is fetched again, and if that returns true, the
                                // same code is requested again.
                                if (MethodUtil.getSkeyFromService(OrgSupActivity.this)) {
                                    getDataFromService(code);
                                }
                            }
                        }
                    } else {
                        ToastUtil.showShortMessage(OrgSupActivity.this, getResources().getString(R.string.request_failure));
                    }

                } catch (Exception e) {
                    // JSON errors are only logged, and the user sees no message.
                    MyLogger.getLogger(LeaderWorkActivity.class.getName()).e(e.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable e) {
                ToastUtil.showShortMessage(OrgSupActivity.this, getResources().getString(R.string.request_failure));
            }

            @Override
            public void onFinish() {
                super.onFinish();
                //关闭进度加载条
                OrgSupActivity.this.dismissDialog(0);
            }
        });
    }


    public void setLisener() {
        leftBtnBack.setOnClickListener(this);
        myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                org = list.get(position);
                // A department clears the list and loads its children in place. Any other type
                // opens LeaderWorkActivity with that Org, and finish removes this screen from the
                // stack.
                if (org.getType() == BaseActivity.DEPT) {
                    list.clear();
                    adapter.notifyDataSetChanged();
                    getDataFromService(org.getdCode());
                } else {
                    Intent intent = new Intent(OrgSupActivity.this, LeaderWorkActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("ORG_SER_KEY", org);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the key-down event triggers backAction. The back key is consumed there, so the
        // default back handling does not run.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            backAction();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void backAction() {
        // "-1" from the server marks the top level, so back leaves for MainXdbActivity. Otherwise
        // the list is cleared and the parent level is loaded. For example, with parentCode "root",
        // back loads "root"'s children, and that reply sets the next parentCode.
        if (parentCode.equals("-1")) {
            Intent intent = new Intent(OrgSupActivity.this, MainXdbActivity.class);
            startActivity(intent);
            finish();
        } else {
            list.clear();
            adapter.notifyDataSetChanged();
            getDataFromService(parentCode);
        }
    }

}
