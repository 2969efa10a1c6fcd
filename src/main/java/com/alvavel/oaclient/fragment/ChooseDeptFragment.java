/*
 * Lets the user browse a department tree one level at a time and pick departments from it.
 * initDate posts deptCode to the server and fills depts with the children it returns. Tapping a
 * row that has children stores the current node in pXddDepts and loads that child's level, and
 * onBackPressed climbs back to the stored parent until deptCode is "root" again. Typing in the
 * search box narrows depts into shownDepts, which is what row positions index. Selections reach
 * the host through ChooseDeptCallBack, which must be set with setDeptCallBack before any check or
 * search happens.
 */
package com.alvavel.oaclient.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.adapter.user.ChooseDeptAdapter;
import com.alvavel.oaclient.base.BackHandledFragment;
import com.alvavel.oaclient.bean.XddDept;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ChooseDeptFragment extends BackHandledFragment implements
        ChooseDeptAdapter.MyCheckedChangeListener {

    /**
     * "root" is the top level, and onBackPressed hands the back press on only at that value.
     */
    private String deptCode = "root";//获取哪个部门下的直接联系人
    /**
     * Node of the level now listed; it starts as a made-up "root" node and is stored as the parent
     * when a child level is entered.
     */
    private XddDept dept;
    private ChooseDeptAdapter deptAdapter;
    private EditText searchEdittext;
    /**
     * Every child of the current level as last loaded; the search filter reads it but never
     * changes it.
     */
    private List<XddDept> depts;
    /**
     * Rows bound to the list, either depts itself or a filtered copy, so click positions map to
     * what is on screen.
     */
    private List<XddDept> shownDepts;

    /**
     * Each code maps to the node that was current when that department was entered, i.e. its
     * parent; the "root" entry is null and is never read, because back stops at "root".
     */
    private HashMap<String, XddDept> pXddDepts = new HashMap<>();//联系人路径 数据

    private ChooseDeptCallBack deptCallBack;

    public void setDeptCallBack(ChooseDeptCallBack deptCallBack) {
        this.deptCallBack = deptCallBack;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_choosedept, container,
                false);

        searchEdittext = (EditText) view.findViewById(R.id.search_edittext);
        searchEdittext.setSelected(false);
        searchEdittext.clearFocus();

        // The watcher is added before depts is created, which is why onTextChanged treats a null
        // depts as an empty level.
        searchEdittext.addTextChangedListener(new MyWatcher());

        dept = new XddDept();
        dept.setDeptcode("root");
        dept.setDeptName("全部");
        dept.setParentCode("-1");
        pXddDepts.put("root", null);//保持联系人路径

        searchEdittext = (EditText) view.findViewById(R.id.search_edittext);
        searchEdittext.setSelected(false);
        searchEdittext.clearFocus();

        if (depts == null) {
            depts = new ArrayList<>();
        }

        return view;
    }

    @Override
    public boolean onBackPressed() {

        // Returning false reports the press as not handled, so only levels below the top consume
        // back.
        if (deptCode.equals("root")) {
            return false;
        } else {
            // Example: after drilling root → A → B, deptCode is B and the map gives node A, so A's
            // children reload; a second back gives the root node and deptCode "root".
            dept = pXddDepts.get(deptCode);
            deptCode = dept.getDeptcode();
            depts.clear();
            initDate();
            return true;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading waits for the activity because initDate needs getActivity() for the session key
        // and server URL.
        initDate();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Indexing shownDepts makes a tap on a filtered list pick the row the user saw; rows
        // without children do nothing here.
        XddDept d = shownDepts.get(position);
        if (d.isHasChild()) {
            deptCode = d.getDeptcode();
            pXddDepts.put(deptCode, dept);//保存前一个联系人路径到Root路径
            dept = d;

            initDate();
        }
    }

    /**
     * Replaces depts with the direct children of deptCode. The list shows empty until a
     * non-empty result sets a new adapter. A res of -1, or a missing res, shows a failure toast.
     */
    public void initDate() {
        searchEdittext.setHint(R.string.search_dept);
        depts.clear();
        // Binding an empty adapter clears the old level from the screen at once and keeps
        // shownDepts in step while the request runs.
        shownDepts = depts;
        deptAdapter = new ChooseDeptAdapter(getActivity(), depts);
        deptAdapter.setMyCheckedChangeListener(ChooseDeptFragment.this);
        setListAdapter(deptAdapter);

        RequestParams params = new RequestParams();
        // The request carries the stored session key and the department whose direct children are
        // wanted.
        params.put("skey", MethodUtil.readSkey(getActivity()));
        params.put("deptCode", deptCode);
        HttpUtil.post(MethodUtil.readWebUrl(getActivity())
                + Constant.GET_ALL_DEPT, params,
                new JsonHttpResponseHandler() {

                    public void onSuccess(JSONObject obj) {
                        try {
                            if (null != obj && !obj.isNull("res")) {
                                int res = obj.getInt("res");
                                // Only res 0 parses the "datas" array inside "result"; res values
                                // other than 0 and -1 leave the list empty with no toast.
                                if (res == 0) {
                                    JSONObject json = obj.getJSONObject("result");
                                    // The TypeToken keeps the XddDept element type, which a plain
                                    // List class would lose at runtime, leaving Gson to build maps
                                    // instead of XddDept objects.
                                    Type type = new TypeToken<List<XddDept>>() {
                                    }.getType();
                                    List<XddDept> dept = (List<XddDept>) new Gson()
                                            .fromJson(
                                                    json.getJSONArray(
                                                            "datas")
                                                            .toString(),
                                                    type);
                                    if (dept != null && dept.size() > 0) {
                                        // The local list shadows the dept field, so the current
                                        // node stays as it is.
                                        depts.addAll(dept);
                                        deptAdapter = new ChooseDeptAdapter(
                                                getActivity(), depts);
                                        deptAdapter
                                                .setMyCheckedChangeListener(ChooseDeptFragment.this);
                                        shownDepts = depts;
                                        setListAdapter(deptAdapter);
                                    }
                                } else if (res == -1) {
                                    // The response can arrive after the fragment has left its
                                    // activity; the check keeps getResources from being called on
                                    // a detached fragment.
                                    if (getActivity() != null) {
                                        ToastUtil.showShortMessage(
                                                getActivity(),
                                                getResources()
                                                        .getString(
                                                                R.string.request_failure));
                                    }
                                }
                            } else {
                                if (getActivity() != null) {
                                    ToastUtil.showShortMessage(getActivity(),
                                            getResources().getString(
                                                    R.string.request_failure));
                                }
                            }
                        } catch (Exception e) {
                            // Parse errors, such as a missing "result" or "datas" key, are only
                            // logged, and the list stays empty.
                            MyLogger.getLogger(ChooseDeptFragment.class.getName())
                                    .e(e + "--" + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(Throwable arg0) {
                        if (getActivity() != null) {
                            ToastUtil
                                    .showShortMessage(
                                            getActivity(),
                                            getResources()
                                                    .getString(
                                                            R.string.request_failure));
                        }
                    }
                });
    }

    @Override
    public void getChooseDepts(List<XddDept> listbs) {
        deptCallBack.returnChooseDept(listbs);
    }

    public class MyWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {
            // search text is matched literally, not as a regular expression
            Pattern p = Pattern.compile(Pattern.quote(arg0.toString()));
            // Substring match on each name: typing "ale" keeps "Sales" and drops "Finance"; an
            // empty query matches every name and brings back the full level.
            List<XddDept> list = new ArrayList<>();
            int count = (depts == null) ? 0 : depts.size();
            for (int i = 0; i < count; i++) {
                String bookInfo = depts.get(i).getDeptName();
                Matcher matcher = p.matcher(bookInfo);
                if (matcher.find()) {
                    list.add(depts.get(i));
                }
            }
            shownDepts = list;
            deptAdapter = new ChooseDeptAdapter(getActivity(), list);
            deptAdapter.setMyCheckedChangeListener(ChooseDeptFragment.this);
            setListAdapter(deptAdapter);

            // Each text change reports an empty selection to the host, so its chosen departments
            // are reset whenever the filter changes.
            ArrayList<XddDept> deptses = new ArrayList<>();
            deptCallBack.returnChooseDept(deptses);

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    public interface ChooseDeptCallBack {
        public void returnChooseDept(List<XddDept> listbs);
    }
}
