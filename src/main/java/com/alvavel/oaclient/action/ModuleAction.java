/*
 * Builds one tappable row per form field inside a LinearLayout and sends taps on those rows to
 * editor screens, pickers or dialogs. addInitView walks fieldmap_list and inflates a row for each
 * field. It gives the row and its value TextView ids derived from the field code through
 * SingletonId, and tags each clickable row with a map holding a numeric "tag" kind and the field
 * "code". MyClickListener reads that tag to open a date dialog, the shared date-time dialog, or an
 * Activity started for result with request codes 1500 to 1507. Dialog callbacks write the chosen
 * value into fieldMap and find the value view again by the same derived id. Callers must set
 * fieldMap, fieldmap_list and linear before addInitView.
 */
package com.alvavel.oaclient.action;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvavel.bpa.commonutils.dialog.DateTimeDialog;
import com.alvavel.bpa.commonutils.others.DateUtil;
import com.alvavel.bpa.commonutils.others.SingletonId;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.crm.CrmActionLocationActivity;
import com.alvavel.oaclient.activity.crm.CrmActionLocationShowActivity;
import com.alvavel.oaclient.activity.crm.CrmChanceActivity;
import com.alvavel.oaclient.activity.crm.CrmContactActivity;
import com.alvavel.oaclient.activity.crm.CrmCustomerActivity;
import com.alvavel.oaclient.activity.visual.ModuleEditActivity;
import com.alvavel.oaclient.activity.visual.ModuleOptionActivity;
import com.alvavel.oaclient.activity.visual.ModuleUserSelectActivity;
import com.alvavel.oaclient.bean.crm.SelectOption;
import com.alvavel.oaclient.bean.visual.VisualFields;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ModuleAction {
    private Context mContext;
    /**
     * Keyed by field code; rows read their options and current values here, and picker callbacks
     * write new values back into these same entries.
     */
    private HashMap<String, VisualFields> fieldMap;
    private DateTimeDialog dateTimeDialog;
    /**
     * Gives the order in which rows are added to linear; each entry's code is also expected to be
     * a key of fieldMap.
     */
    private List<VisualFields> fieldmap_list;
    /**
     * Container that receives every row; click callbacks search it by the derived ids to update
     * the value text after a pick.
     */
    private LinearLayout linear;
    /**
     * Compared with Constant.SEE to make rows read-only, and with SAVE and INSERT to choose the
     * location screens and whether id is sent.
     */
    private int operation;
    private long id;
    /**
     * Turns rule strings such as "field_value_" plus a code into view ids; later lookups rely on
     * the same string giving the same id each time.
     */
    private SingletonId singletonId;


    public List<VisualFields> getFieldmap_list() {
        return fieldmap_list;
    }


    public void setFieldmap_list(List<VisualFields> fieldmap_list) {
        this.fieldmap_list = fieldmap_list;
    }

    /**
     * Creates one DateTimeDialog that every DATE_TIME row shares, so a value preset for one row
     * stays in the dialog until another row replaces it.
     */
    public ModuleAction(Context mContext, SingletonId singletonId, int operation, long id) {
        this.mContext = mContext;
        this.singletonId = singletonId;
        this.operation = operation;
        this.id = id;
        dateTimeDialog = new DateTimeDialog(mContext, "");
    }

    /**
     * Leaves singletonId, dateTimeDialog, operation and id unset, so only
     * popupWindByPalnAndRecord, which needs only mContext, can run on an instance built this way.
     */
    public ModuleAction(Context mContext) {
        this.mContext = mContext;
    }

    public HashMap<String, VisualFields> getFieldMap() {
        return fieldMap;
    }

    public void setFieldMap(HashMap<String, VisualFields> fieldMap) {
        this.fieldMap = fieldMap;
    }

    public LinearLayout getLinear() {
        return linear;
    }

    public void setLinear(LinearLayout linear) {
        this.linear = linear;
    }

    /**
     * Shows menuDialog with view as content: the given button dismisses it, the width is the
     * display width minus 10 px, the window y is set to the full display height, and a touch
     * outside closes it.
     */
    public void popupWindByPalnAndRecord(View view, final Dialog menuDialog, Button button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuDialog.dismiss();
            }
        });
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        menuDialog.setContentView(view, new ViewGroup.LayoutParams(windowManager.getDefaultDisplay().getWidth() - 10, LinearLayout.LayoutParams.WRAP_CONTENT));//最小宽度
        Window dialogWindow = menuDialog.getWindow();
        dialogWindow.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0; // 新位置X坐标
        lp.y = windowManager.getDefaultDisplay().getHeight(); // 新位置Y坐标
        menuDialog.onWindowAttributesChanged(lp);
        menuDialog.setCanceledOnTouchOutside(true); //设置点击Dialog外部任意区域关闭Dialog
        menuDialog.show();
    }

    /**
     * Creates and wires all rows in one pass; unitCode lives outside the loop, so once a
     * user-select field sets it, the unit-row setup at the end runs again after each later row.
     */
    public void addInitView() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        String unitCode = "";
        for (VisualFields visualFields : fieldmap_list) {
            String code = visualFields.getCode();
            // Fields without a code are skipped, because every id, tag and fieldMap lookup below
            // is keyed by the code.
            if (code == null || code.trim().equals("")) {
                continue;
            }
            String fieldType = visualFields.getType();
            String macroType = StrUtil.getNullStr(visualFields.getMacroType());
            String fieldValue = StrUtil.getNullStr(visualFields.getValue());
            String title = StrUtil.getNullStr(visualFields.getTitle());
            // Fields that may not be empty get the R.string.not_null text added after their title.
            boolean isNull = visualFields.isCanNull();
            View view = inflater.inflate(R.layout.field_common_layout, null);
            RelativeLayout rel = (RelativeLayout) view.findViewById(R.id.field_rel);
            // Both ids are derived from the code so click callbacks can find this row's value view
            // later without keeping a reference to it.
            rel.setId(singletonId.getIdByRule("field_rel_" + visualFields.getCode()));
            TextView title_tv = (TextView) rel.findViewById(R.id.field_title);
            TextView value_tv = (TextView) rel.findViewById(R.id.field_value);
            value_tv.setId(singletonId.getIdByRule("field_value_" + visualFields.getCode()));
            if (isNull) {
                title_tv.setText(title);
            } else {
                title_tv.setText(title + mContext.getResources().getString(R.string.not_null));
            }
            // In SEE mode the arrow is hidden and the row made unclickable; only location rows,
            // which attach a listener whatever the mode, become clickable again.
            if (operation == Constant.SEE) {
                ((ImageView) rel.findViewById(R.id.img_arrow)).setVisibility(View.GONE);
                rel.setClickable(false);
                rel.setFocusable(false);
            }
            if (fieldType.equals("macro")) {
                if (macroType.equals("select") || macroType.equals("buttonSelect")) {
                    value_tv.setText(visualFields.getText());
                    if (operation != Constant.SEE) {
                        HashMap<String, String> tagMap = new HashMap<String, String>();
                        tagMap.put("tag", "0");
                        tagMap.put("code", visualFields.getCode());
                        // Option rows get a listener only when the field in fieldMap has at least
                        // one option; with none, the row shows its text but does nothing on tap.
                        List<SelectOption> options = fieldMap.get(visualFields.getCode()).getOptions();
                        if (options != null && options.size() > 0) {
                            rel.setTag(tagMap);
                            rel.setOnClickListener(new MyClickListener());
                        }
                    }
                } else if (macroType.equals("customerSelect")) {
                    value_tv.setText(visualFields.getText());
                    if (operation != Constant.SEE) {
                        HashMap<String, String> tagMap = new HashMap<String, String>();
                        // Tags 11, 12 and 13 send the customer, contact and chance rows to their
                        // own list screens in MyClickListener.
                        tagMap.put("tag", "11");//客户定义为11
                        tagMap.put("code", visualFields.getCode());
                        rel.setTag(tagMap);
                        rel.setOnClickListener(new MyClickListener());
                    }
                } else if (macroType.equals("contactSelect")) {
                    value_tv.setText(visualFields.getText());
                    if (operation != Constant.SEE) {
                        HashMap<String, String> tagMap = new HashMap<String, String>();
                        tagMap.put("tag", "12");//联系人定义为12
                        tagMap.put("code", visualFields.getCode());
                        rel.setTag(tagMap);
                        rel.setOnClickListener(new MyClickListener());
                    }
                } else if (macroType.equals("chanceSelect")) {
                    value_tv.setText(visualFields.getText());
                    if (operation != Constant.SEE) {
                        HashMap<String, String> tagMap = new HashMap<String, String>();
                        tagMap.put("tag", "13");//机会定义为13
                        tagMap.put("code", visualFields.getCode());
                        rel.setTag(tagMap);
                        rel.setOnClickListener(new MyClickListener());
                    }
                } else if (macroType.equals("cusManagerSelect") || macroType.equals("cusManagerText") || macroType.equals("userSelect")) {
                    // For these user rows the text and the value are JSON strings: the text holds
                    // realName and deptName, the value holds userName and deptCode.
                    String realName = StrUtil.getNullStr(visualFields.getText());
                    String value = StrUtil.getNullStr(visualFields.getValue());
                    // The field's desc names a companion unit field that receives the department
                    // half of the JSON; desc may be null, which the check before the unit-row
                    // update covers.
                    unitCode = visualFields.getDesc();
                    try {
                        if (!realName.trim().equals("")) {
                            JSONObject jsonObject = new JSONObject(realName);
                            // Both keys must be present and not null, or this half is skipped; for
                            // example, text {"realName":"N","deptName":"D"} shows N here, stores N
                            // as this field's text and D as the unit field's text.
                            if (!jsonObject.isNull("realName") && !jsonObject.isNull("deptName")) {
                                String realName_str = jsonObject.getString("realName");
                                String deptName = jsonObject.getString("deptName");
                                value_tv.setText(realName_str);
                                fieldMap.get(code).setText(realName_str);
                                fieldMap.get(unitCode).setText(deptName);

                            }
                        }
                        if (!value.trim().equals("")) {
                            JSONObject jsonObject1 = new JSONObject(value);
                            // The value JSON is split the same way: userName becomes this field's
                            // value and deptCode the unit field's value, so both fields are ready
                            // to submit.
                            if (!jsonObject1.isNull("userName") && !jsonObject1.isNull("deptCode")) {
                                String userName = jsonObject1.getString("userName");
                                String deptCode = jsonObject1.getString("deptCode");
                                fieldMap.get(code).setValue(userName);
                                fieldMap.get(unitCode).setValue(deptCode);
                            }
                        }
                        // cusManagerText is display-only in every mode; the other two user kinds
                        // get tag 5, which opens the user picker.
                        if (macroType.equals("cusManagerText")) {
                            ((ImageView) rel.findViewById(R.id.img_arrow)).setVisibility(View.GONE);
                            rel.setClickable(false);
                            rel.setFocusable(false);
                        } else if (operation != Constant.SEE) {
                            // userSelect and cusManagerSelect rows are wired only when
                            // operation is not SEE.
                            HashMap<String, String> tagMap = new HashMap<String, String>();
                            tagMap.put("tag", "5");
                            tagMap.put("code", visualFields.getCode());
                            rel.setTag(tagMap);
                            rel.setOnClickListener(new MyClickListener());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (macroType.equals("location")) {
                    ((ImageView) rel.findViewById(R.id.img_arrow)).setBackgroundResource(R.drawable.posticon_location_pin);
                    value_tv.setText(visualFields.getText());
                    HashMap<String, String> tagMap = new HashMap<String, String>();
                    tagMap.put("tag", "4");
                    tagMap.put("code", visualFields.getCode());
                    rel.setTag(tagMap);
                    rel.setOnClickListener(new MyClickListener());
                } else {
                    // Other macro kinds show the raw value and open the generic editor (tag 1).
                    value_tv.setText(visualFields.getValue());
                    String macroCode = StrUtil.getNullStr(visualFields.getMacroCode());
                    if (operation != Constant.SEE) {
                        HashMap<String, String> tagMap = new HashMap<String, String>();
                        tagMap.put("tag", "1");
                        tagMap.put("code", visualFields.getCode());
                        rel.setTag(tagMap);
                        rel.setOnClickListener(new MyClickListener());
                    }
                    // Disabling runs after the listener is attached, because attaching a click
                    // listener makes a view clickable again; this order keeps flow-sequence rows
                    // untappable.
                    if (macroCode.equals("macro_flow_sequence")) {
                        ((ImageView) rel.findViewById(R.id.img_arrow)).setVisibility(View.GONE);
                        rel.setClickable(false);
                        rel.setFocusable(false);
                    }
                }
            } else if (fieldType.equals("select")) {
                value_tv.setText(visualFields.getText());
                if (operation != Constant.SEE) {
                    HashMap<String, String> tagMap = new HashMap<String, String>();
                    tagMap.put("tag", "0");
                    tagMap.put("code", visualFields.getCode());
                    List<SelectOption> options = fieldMap.get(visualFields.getCode()).getOptions();
                    if (options != null && options.size() > 0) {
                        rel.setTag(tagMap);
                        rel.setOnClickListener(new MyClickListener());
                    }
                }
            } else if (fieldType.equals("DATE")) {
                // The marker "CURRENT" becomes today's date as yyyy-MM-dd and is written back to
                // fieldMap, so the stored value matches what the row shows.
                if (fieldValue.equals("CURRENT")) {
                    fieldValue = DateUtil.getCurrentDate("yyyy-MM-dd");
                }
                fieldMap.get(code).setValue(fieldValue);
                value_tv.setText(fieldValue);
                if (operation != Constant.SEE) {
                    HashMap<String, String> tagMap = new HashMap<String, String>();
                    tagMap.put("tag", "2");
                    tagMap.put("code", visualFields.getCode());
                    rel.setTag(tagMap);
                    rel.setOnClickListener(new MyClickListener());
                }
            } else if (fieldType.equals("DATE_TIME")) {
                // Date-time rows show the stored string as is; tag 3 opens the shared
                // DateTimeDialog.
                value_tv.setText(fieldValue);
                if (operation != Constant.SEE) {
                    HashMap<String, String> tagMap = new HashMap<String, String>();
                    tagMap.put("tag", "3");
                    tagMap.put("code", visualFields.getCode());
                    rel.setTag(tagMap);
                    rel.setOnClickListener(new MyClickListener());
                }
            } else {
                // Any other field type is edited as free text through ModuleEditActivity (tag 1).
                value_tv.setText(visualFields.getValue());
                if (operation != Constant.SEE) {
                    HashMap<String, String> tagMap = new HashMap<String, String>();
                    tagMap.put("tag", "1");
                    tagMap.put("code", visualFields.getCode());
                    rel.setTag(tagMap);
                    rel.setOnClickListener(new MyClickListener());
                }
            }
            // The row is added before the unit lookup below, so the lookup can find a unit row
            // created in this same pass.
            linear.addView(view);
            // The unit row shows the department text set above, loses its arrow and stops taking
            // taps; the lookup finds it only if that field's row is already in linear.
            if (unitCode != null && !unitCode.trim().equals("")) {
                VisualFields visualFields1 = fieldMap.get(unitCode);
                RelativeLayout rel1 = (RelativeLayout) linear.
                        findViewById(singletonId.getIdByRule("field_rel_" + unitCode));
                ((TextView) rel1.findViewById(singletonId.getIdByRule("field_value_" + unitCode))).
                        setText(visualFields1.getText());
                ((ImageView) rel1.findViewById(R.id.img_arrow)).setVisibility(View.GONE);
                rel1.setClickable(false);
                rel1.setFocusable(false);
            }

        }
    }

    /**
     * Handles taps for every row wired in addInitView, choosing the action from the numeric "tag"
     * and the field from "code" in the view's tag map; mContext must be an Activity for the casts
     * below.
     */
    public class MyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            HashMap<String, String> tagMap = (HashMap<String, String>) view.getTag();
            String tag = tagMap.get("tag");
            final String code = tagMap.get("code");
            int tag_int = Integer.parseInt(tag);
            // Tag 0 opens the option list (request 1501, with a slide animation) and tag 1 the
            // text editor (1500); both receive the field bean and the operation, and id only when
            // saving.
            if (tag_int == 0 || tag_int == 1) {
                Intent intent = null;
                if (tag_int == 1) {
                    intent = new Intent(mContext, ModuleEditActivity.class);
                } else if (tag_int == 0) {
                    intent = new Intent(mContext, ModuleOptionActivity.class);
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("com.alvavel.oaclient.bean.visual.VisualFields", fieldMap.get(code));
                intent.putExtras(bundle);
                intent.putExtra("operation", operation);
                if (operation == Constant.SAVE) {
                    intent.putExtra("id", id);
                }
                if (tag_int == 0) {
                    ((Activity) mContext).
                            startActivityForResult(intent, 1501);
                    ((Activity) mContext).overridePendingTransition(R.anim.settingswindow_in_anim,
                            R.anim.settingswindow_out_anim);
                } else {
                    ((Activity) mContext).
                            startActivityForResult(intent, 1500);
                }
            } else if (tag_int == 2) {
                // The picker starts on the stored date; DateUtil.getCalendarByDate turns the
                // stored string into the starting year, month and day.
                VisualFields visualFields = fieldMap.get(code);
                String dateStr = StrUtil.getNullStr(visualFields.getValue());
                Calendar calendar = DateUtil.getCalendarByDate(dateStr);
                int year = calendar.get(Calendar.YEAR);
                int monthOfYear = calendar.get(Calendar.MONTH);
                int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                final DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // DatePicker months are zero-based, hence the +1. Parts are
                        // zero-padded, so monthOfYear 2 and day 5 give "-03-05".
                        String dateStr = String.format(Locale.US, "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                        fieldMap.get(code).setValue(dateStr);
                        RelativeLayout rel_ = (RelativeLayout) linear.
                                findViewById(singletonId.getIdByRule("field_rel_" + code));
                        TextView value_tv_ = (TextView) rel_.
                                findViewById(singletonId.getIdByRule("field_value_" + code));
                        value_tv_.setText(dateStr);
                    }
                }, year, monthOfYear, dayOfMonth);
                datePickerDialog.show();
            } else if (tag_int == 3) {
                // The shared dialog gets the stored value only when it is non-empty; otherwise it
                // keeps whatever it held before.
                String dateTimeStr = StrUtil.getNullStr(fieldMap.get(code).getValue());
                if (!dateTimeStr.equals("")) {
                    dateTimeDialog.setDateTimeStr(dateTimeStr);
                }
                dateTimeDialog.createView();
                // The callback is set after createView and writes the returned string into
                // fieldMap and into this row's value view, found again by its derived id.
                dateTimeDialog.setMyDateTime(new DateTimeDialog.DateTime() {
                    @Override
                    public void getDateTime(String str) {
                        fieldMap.get(code).setValue(str);

                        RelativeLayout rel_ = (RelativeLayout) linear.
                                findViewById(singletonId.getIdByRule("field_rel_" + code));
                        TextView value_tv_ = (TextView) rel_.
                                findViewById(singletonId.getIdByRule("field_value_" + code));
                        value_tv_.setText(str);
                    }
                });
            } else if (tag_int == 4) {
                VisualFields visualFields_location = fieldMap.get(code);
                String value = visualFields_location.getValue();
                String title = visualFields_location.getText();
                // When saving and a location exists, the value is split on commas; only a
                // three-part value passes coordinates, the first as "lontitude" and the second as
                // "latitude", and the row text goes as "address".
                if (operation == Constant.SAVE) {
                    if (value != null && !value.trim().equals("")) {
                        Intent intent = new Intent(mContext, CrmActionLocationShowActivity.class);
                        String[] values = value.split(",");
                        if (values != null && values.length == 3) {
                            intent.putExtra("lontitude", Double.parseDouble(values[0]));
                            intent.putExtra("latitude", Double.parseDouble(values[1]));
                        }
                        if (title != null && !title.trim().equals("")) {
                            intent.putExtra("address", title);
                        }
                        ((Activity) mContext).
                                startActivityForResult(intent, 1503);
                    } else {
                        // With no stored location, or when inserting, the location picker opens
                        // and receives the field code so the result can be matched to this row.
                        Intent intent = new Intent(mContext, CrmActionLocationActivity.class);
                        intent.putExtra("code", code);
                        ((Activity) mContext).
                                startActivityForResult(intent, 1503);
                    }
                } else if (operation == Constant.INSERT) {
                    Intent intent = new Intent(mContext, CrmActionLocationActivity.class);
                    intent.putExtra("code", code);
                    ((Activity) mContext).
                            startActivityForResult(intent, 1503);
                }
            } else if (tag_int == 5) {
                // The current value goes along as selectedValue, so the user picker can start from
                // the current choice; the result comes back under request code 1504.
                String selectedValue = fieldMap.get(code).getValue();
                Intent intent = new Intent(mContext, ModuleUserSelectActivity.class);
                intent.putExtra("code", code);
                intent.putExtra("selectedValue", selectedValue);
                ((Activity) mContext).
                        startActivityForResult(intent, 1504);
            } else if (tag_int == 11) {
                // Customer, contact and chance lists open in form-module mode with the current
                // value, under request codes 1505, 1506 and 1507, so the hosting Activity can tell
                // their results apart.
                String value = fieldMap.get(code).getValue();
                Intent intent = new Intent(mContext, CrmCustomerActivity.class);
                intent.putExtra("isFormModule", true);
                intent.putExtra("code", code);
                intent.putExtra("value", value);
                ((Activity) mContext).
                        startActivityForResult(intent, 1505);

            } else if (tag_int == 12) {
                String value = fieldMap.get(code).getValue();
                Intent intent = new Intent(mContext, CrmContactActivity.class);
                intent.putExtra("isFormModule", true);
                intent.putExtra("code", code);
                intent.putExtra("value", value);
                ((Activity) mContext).
                        startActivityForResult(intent, 1506);
            } else if (tag_int == 13) {
                String value = fieldMap.get(code).getValue();
                Intent intent = new Intent(mContext, CrmChanceActivity.class);
                intent.putExtra("isFormModule", true);
                intent.putExtra("code", code);
                intent.putExtra("value", value);
                ((Activity) mContext).
                        startActivityForResult(intent, 1507);
            }

        }
    }


}
