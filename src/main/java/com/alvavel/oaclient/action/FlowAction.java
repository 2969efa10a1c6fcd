/*
 * Wires up a workflow form built inside a container layout and builds its opinion sections. Each
 * method finds widgets by a wrapper id from "layout_" plus a field code, then by the code's own
 * id, through SingletonId.getIdByRule. Listeners on spinners, text boxes and signature pads then
 * write the user's values into the shared map as one-element lists keyed by field code. Opinion
 * builders return vertical layouts: an editable row for the current step, where allowed, followed
 * by read-only rows for earlier opinions. Handwritten signatures are saved as JPEG files and
 * stored in the map as base64 text. Only the three-argument constructor sets the container, map,
 * context and file helper that every method reads.
 */
package com.alvavel.oaclient.action;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.alvavel.bpa.commonutils.dialog.DialogListener;
import com.alvavel.bpa.commonutils.dialog.WritePadDialog;
import com.alvavel.bpa.commonutils.others.ChineseCurrency;
import com.alvavel.bpa.commonutils.others.ComputeUtil;
import com.alvavel.bpa.commonutils.others.ExpressionByCompute;
import com.alvavel.bpa.commonutils.others.FileUtils;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.PictureUtils;
import com.alvavel.bpa.commonutils.others.SingletonId;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.commonutils.security.ReadImgToBinary2;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.Fields;
import com.alvavel.oaclient.bean.Opinion;
import com.alvavel.oaclient.bean.Options;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 流程相关的操作
 */

public class FlowAction {
    /**
     * Shared with the caller, which reads it to submit the form. Every value is a one-element
     * list. Keys are field codes, plus "<code>_isHandWrite" companion keys written by the extended
     * opinion builder. Listeners overwrite entries each time the user acts, so the map holds the
     * latest value.
     */
    private HashMap<String, ArrayList<String>> map;
    /**
     * File helper set in the constructor. It checks for and creates signature images under the
     * flow upload directory, which is relative to the helper's base path.
     */
    private FileUtils fileUtils;
    private static final int INPUT_WRITING = 0;
    private static final int HAND_WRITING = 1;
    private Context mContext;
    private PopupWindow popWindow;
    /**
     * Root layout that every lookup searches for the "layout_"-prefixed wrapper of a field.
     */
    private LinearLayout linear;

    /**
     * Leaves every field null, so any method below that touches linear, map, mContext or fileUtils
     * throws NullPointerException on an instance built this way.
     */
    public FlowAction() {
    }

    /**
     * Keeps references to the caller's layout, map and context rather than copies, so listener
     * writes are visible to the caller through its own map.
     */
    public FlowAction(LinearLayout linear, HashMap<String, ArrayList<String>> map, Context mContext) {
        this.mContext = mContext;
        this.linear = linear;
        this.map = map;
        fileUtils = FileUtils.getFileUtil();
    }

    /**
     * OFFICE_EQUIPMENT办公用品与id之间的关联
     *
     * @param singletonId
     * @param field
     * @param relate_code
     */
    public void officeEquipmentRelate(final SingletonId singletonId, final Fields field, final String relate_code) {
        // The wrapper layout must exist: only the spinner lookup is null-checked, so a missing
        // wrapper throws here.
        LinearLayout lin1 = (LinearLayout) linear.findViewById(singletonId.getIdByRule("layout_" + field.getCode()));
        final Spinner officeSelect = (Spinner) lin1.findViewById(singletonId.getIdByRule(field.getCode()));
        if (officeSelect != null) {
            officeSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position,
                                           long id) {
                    // The spinner position indexes the field's option list directly, so the
                    // spinner's items must be in the same order as field.getOptions().
                    List<Options> option = field.getOptions();
                    final String value = option.get(position).relate_value;//办公用品id
                    LinearLayout codeLin = (LinearLayout) linear.findViewById(singletonId.getIdByRule("layout_" + relate_code));
                    EditText relateEditext = (EditText) codeLin.findViewById(singletonId.getIdByRule(relate_code));
                    // Two entries are written for one selection. For example, an option with
                    // deptCode "D01" and relate_value "17" gives map[field code] = ["D01"] and
                    // map[relate_code] = ["17"].
                    ArrayList<String> array = new ArrayList<String>();
                    ArrayList<String> array2 = new ArrayList<String>();
                    array.add(option.get(position).deptCode);
                    array2.add(value);
                    map.put(relate_code, array2);
                    map.put(field.getCode(), array);

                    // "-1" marks the placeholder option. The related box then shows "0", but the
                    // map was already written above, so map[relate_code] holds ["-1"] for that
                    // selection.
                    if (value.equals("-1")) {
                        ToastUtil.showShortMessage(mContext, "请选择办公用品!");
                        relateEditext.setText(String.valueOf(0));
                    } else {
                        relateEditext.setText(value);
                    }
                    // Each selection makes the related box non-focusable and hides its cursor, so
                    // its value comes only from this spinner.
                    relateEditext.setFocusable(false);
                    relateEditext.setFocusableInTouchMode(false);
                    relateEditext.setCursorVisible(false);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

    }

    /**
     * 小写金额输入后自动转换为中文大写金额
     *
     * @param lowerCode
     * @param upperCode
     * @param singletonId
     */
    public void lowerToUpperByChineseCurrency(final String lowerCode, final String upperCode, final SingletonId singletonId) {
        // The wrapper lookup sits outside the try block, so the ClassCastException handler below
        // covers only the EditText cast.
        LinearLayout lin1 = (LinearLayout) linear.findViewById(singletonId.getIdByRule("layout_" + lowerCode));
        try {
            final EditText lowerEditText = (EditText) lin1.findViewById(singletonId.getIdByRule(lowerCode));
            if (lowerEditText != null) {
                lowerEditText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The upper-case target is looked up again on every change rather than
                        // captured once, so it must still be under the container when the user
                        // types.
                        LinearLayout textLin = (LinearLayout) linear.findViewById(singletonId.getIdByRule("layout_" + upperCode));
                        TextView upperText = (TextView) textLin.findViewById(singletonId.getIdByRule(upperCode));
                        double numb = 0;
                        try {
                            // Blank or non-numeric input falls back to 0. For example, "12.5"
                            // gives 12.5, while "" or "abc" gives 0 and logs the parse failure.
                            numb = Double.parseDouble(lowerEditText.getText()
                                    .toString());

                        } catch (NumberFormatException numberFormatException) {
                            numb = 0;
                            Log.i("FlowAction", ":numbForMatExcetpion ");

                            //数值格式异常在这里捕获
                        } finally {
                            // Runs for both parsed and failed input, so the upper-case text always
                            // tracks the box, 0 included. The map is written only for a non-zero
                            // amount: clearing the box updates the label but leaves the map entry
                            // as it was.
                            String chineseCurr = ChineseCurrency.toChineseCurrency(numb);
                            upperText.setText(chineseCurr);
                            if (numb != 0) {
                                ArrayList<String> array = new ArrayList<String>();
                                array.add(chineseCurr);
                                map.put(upperCode, array);
                            }

                        }


                    }
                });
            }
        } catch (ClassCastException classCastException) {
            // Reached when the widget under lowerCode is not an EditText. No watcher is attached
            // in that case.
            Log.i("FlowAction", "大小写控件解析问题 解析问题");
        }

    }

    /**
     * 复杂计算：公式中的变量按名称长度由长到短依次替换为对应输入框的值，
     * 再计算结果；设置了小数位和四舍五入参数时，对显示结果进行取舍
     *
     * @param formulate
     * @param computeCode
     * @param isRoundTo5
     * @param digital
     * @param singletonId
     */
    public void ComputeAfterTextChange(final String formulate, final String computeCode, final String isRoundTo5,
                                       final String digital, final SingletonId singletonId) {

        // The result is treated as a comma-separated list of the variable codes used in the
        // formula. Each code must have a "layout_"-prefixed wrapper holding an EditText with the
        // same code.
        final String computeExpression = ExpressionByCompute.ExpressionString(formulate);


        //首先获取计算所需的变量
        if (computeExpression != null && !computeExpression.equals("")) {

            String[] codes = computeExpression.split(",");
            if (codes != null && codes.length > 0) {
                // Each variable's box gets its own watcher. A change in any of them recomputes the
                // whole formula from the current text of all the boxes, not just the one that
                // changed.
                for (final String code : codes) {

                    LinearLayout lin1 = (LinearLayout) linear.findViewById(singletonId.getIdByRule("layout_" + code));
                    if (lin1 != null) {
                        EditText editText = null;
                        try {
                            editText = (EditText) lin1.findViewById(singletonId.getIdByRule(code));
                        } catch (ClassCastException classCastException) {
                            Log.i("FlowAction", "复杂计算控件 解析问题");
                        }
                        if (editText != null) {
                            editText.addTextChangedListener(new TextWatcher() {

                                @Override
                                public void onTextChanged(CharSequence s, int start,
                                                          int before, int count) {

                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start,
                                                              int count, int after) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    LinearLayout textLin = (LinearLayout) linear.findViewById(singletonId.getIdByRule("layout_" + computeCode));
                                    TextView text = (TextView) textLin.findViewById(singletonId.getIdByRule(computeCode));
                                    // The code list is re-split on every change. The loop variable
                                    // in the outer method cannot be used here because a different
                                    // box may fire.
                                    String[] codes = computeExpression.split(",");
                                    // Length order matters when one code contains another. With
                                    // codes a1 and a10, formula "a10+a1" and values 5 and 3,
                                    // replacing a10 first gives "5+3". Replacing a1 first would
                                    // turn a10 into "30" and break the expression.
                                    String[] sortCodes = StrUtil.bubbleSortByStringLen(codes);//排序
                                    String values = formulate;//初始值为公式
                                    for (String code : sortCodes) {
                                        int edit_id = singletonId.getIdByRule("layout_" + code);
                                        LinearLayout lin1 = (LinearLayout) linear.findViewById(edit_id);
                                        if (lin1 != null) {
                                            EditText editText = null;
                                            try {
                                                editText = (EditText) lin1.findViewById(singletonId.getIdByRule(code));
                                            } catch (ClassCastException classCastException) {
                                                Log.i("FlowAction", "复杂计算控件 解析问题");
                                            }
                                            if (editText != null) {
                                                // An empty box counts as "0", so the substituted
                                                // expression stays complete. For example, "a+b" with
                                                // b blank becomes "4+0".
                                                String textVal = editText.getText().toString().trim();
                                                if (textVal == null || textVal.trim().equals("")) {
                                                    textVal = "0";
                                                }
                                                // String.replace swaps every literal occurrence of
                                                // the code, so a variable used twice in the formula
                                                // is filled in both places.
                                                values = values.replace(code, textVal);
                                            }
                                        }
                                    }
                                    String result = ComputeUtil.computeString(values);


                                    // Rounding applies only when both digital and isRoundTo5 are
                                    // non-blank. isRoundTo5 equal to "1" passes true to
                                    // ComputeUtil.round, and any other value passes false. The
                                    // rounded number is shown, but the map keeps the unrounded
                                    // result. For example, result "3.14159" with digital "2"
                                    // displays round(3.14159, 2, true) and stores "3.14159".
                                    if (digital != null && !digital.trim().equals("") && isRoundTo5 != null && !isRoundTo5.trim().equals("")) {

                                        try {
                                            double res = Double.parseDouble(result);
                                            boolean equals = isRoundTo5.equals("1") ? true : false;
                                            int scale = Integer.parseInt(digital);
                                            text.setText(String.valueOf(ComputeUtil.round(res, scale, equals)));
                                            ArrayList<String> array = new ArrayList<String>();
                                            array.add(result);
                                            map.put(computeCode, array);
                                        } catch (NumberFormatException numberFormatException) {
                                        }
                                    } else {
                                        // Without a rounding setting, the raw result string is
                                        // both shown and stored.
                                        text.setText(result);
                                        ArrayList<String> array = new ArrayList<String>();
                                        array.add(result);
                                        map.put(computeCode, array);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }

    }

    /**
     * 处理基于流程的意见工厂
     *
     * @param field
     * @param imageLoader
     * @param options
     * @return
     */
    public LinearLayout OpinionExMacroByMyFlow(Fields field, ImageLoader imageLoader, DisplayImageOptions options) {
        // Builds read-only rows for every earlier opinion of the field, in list order. A null or
        // empty list returns an empty vertical layout.
        final String fieldCode = field.getCode();
        final LinearLayout layoutOpinionValueEx = new LinearLayout(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutOpinionValueEx.setLayoutParams(params);
        layoutOpinionValueEx.setOrientation(LinearLayout.VERTICAL);
        List<Opinion> opinionList = field.getOpinions();
        if (opinionList != null && opinionList.size() > 0) {
            for (Opinion opinion : opinionList) {
                final LinearLayout opinionTextLinear = (LinearLayout) LayoutInflater.from(mContext).inflate(com.alvavel.oaclient.R.layout.macro_opinionex_text_layout, null);
                TextView realNameText = (TextView) opinionTextLinear.findViewById(com.alvavel.oaclient.R.id.opinionex_text_person);
                TextView opinionTimeText = (TextView) opinionTextLinear.findViewById(com.alvavel.oaclient.R.id.opinionex_text_time);
                TextView opinionContent = (TextView) opinionTextLinear.findViewById(com.alvavel.oaclient.R.id.opinionex_content_tv);
                final ImageView stampImage = (ImageView) opinionTextLinear.findViewById(com.alvavel.oaclient.R.id.opinionex_text_stamp_image);
                final ImageView handWriteImage = (ImageView) opinionTextLinear.findViewById(com.alvavel.oaclient.R.id.opinionex_text_hand_write_iv);

                // 0 means the content is typed text. Any other value means the content is a base64
                // image, decoded and shown below.
                int isHandWrite = opinion.getIsHandWrite();
                if (opinion.isExistStamp()) {
                    realNameText.setVisibility(View.GONE);
                    stampImage.setVisibility(View.VISIBLE);
                    // The stamp image URL is built from the stored web URL, skey and opinion name.
                    // The image loader then fetches it into the row asynchronously.
                    String url = MethodUtil.readWebUrl(mContext) + "/public/flow_getfile.jsp?op=stamp&skey=" + MethodUtil.readSkey(mContext) + "&" + "opinionName=" + opinion.getOpinionName();
                    imageLoader.displayImage(url, stampImage, options);
                } else {
                    realNameText.setText(opinion.getOpinionRealName());
                    realNameText.setVisibility(View.VISIBLE);
                    stampImage.setVisibility(View.GONE);
                }
                // The null-safe content is used only for decoding a handwritten image. The typed
                // branch sets the raw, possibly null, content.
                final String content = StrUtil.getNullStr(opinion.getOpinionContent());
                if (isHandWrite == 0) {
                    opinionContent.setVisibility(View.VISIBLE);
                    opinionContent.setText(opinion.getOpinionContent());
                    handWriteImage.setVisibility(View.GONE);

                } else {
                    opinionContent.setVisibility(View.GONE);
                    handWriteImage.setVisibility(View.VISIBLE);
                    // The file name is "<fieldCode>_<myActionId>.jpg", for example
                    // "opinion1_42.jpg". Decoding is skipped when that file already exists, so a
                    // cached image is reused even if the content has changed. createFile uses the
                    // same naming, so a signature drawn for the same action id shares this file.
                    final String fileName = fieldCode + "_" + opinion.getMyActionId() + ".jpg";
                    if (!fileUtils.isFileExists("139cloudoa/upfile/flow/" + fileName)) {
                        ReadImgToBinary2.base64ToBitmap(content, fileName, null);
                    }
                    // The image loader reads the decoded or cached file from local storage, not
                    // from the server.
                    imageLoader.displayImage("file://sdcard/139cloudoa/upfile/flow/" + fileName, handWriteImage, options);
                }

                opinionTimeText.setText(opinion.getOpinionTime());
                layoutOpinionValueEx.addView(opinionTextLinear);
            }
        }
        return layoutOpinionValueEx;
    }

    /**
     * 处理SOFT_BEGIN_END_OPINION_EX 宏的工厂
     *
     * @param field
     * @param imageLoader
     * @param options
     * @return
     */
    public LinearLayout AnalysisOpinionExMacro(final Fields field, final ImageLoader imageLoader, final DisplayImageOptions options) {
        // Produces the editable current-step block first, when the field is editable, then the
        // same read-only history rows as OpinionExMacroByMyFlow. The history rows therefore always
        // appear below the input.
        final String fieldCode = field.getCode();
        final LinearLayout layoutOpinionValueEx = new LinearLayout(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutOpinionValueEx.setLayoutParams(params);
        layoutOpinionValueEx.setOrientation(LinearLayout.VERTICAL);
        //先获取当前执行步骤的意见值
        final Opinion opinionExValObj = field.getOpinionVal();

        // An editable field with no current opinion value adds no input block at all. Only the
        // history rows are shown.
        if (field.isEditable()) {
            final LinearLayout opinionValLinear = (LinearLayout) LayoutInflater.from(mContext).inflate(com.alvavel.oaclient.R.layout.macro_opinionex_value_layout, null);

            if (opinionExValObj != null) {
                final TextView currentRealNameText = (TextView) opinionValLinear.findViewById(com.alvavel.oaclient.R.id.opinionex_person);
                final EditText opinionValEditText = (EditText) opinionValLinear.findViewById(com.alvavel.oaclient.R.id.opinionex_val_editext);
                final ImageView stampImage = (ImageView) opinionValLinear.findViewById(com.alvavel.oaclient.R.id.opinionex_stamp_image);
                final ImageView handWriteImg = (ImageView) opinionValLinear.findViewById(com.alvavel.oaclient.R.id.opinionex_hand_write_iv);
                final TextView opinionTimeText = (TextView) opinionValLinear.findViewById(com.alvavel.oaclient.R.id.opinionex_time);
                final Button handWriteBtn = (Button) opinionValLinear.findViewById(com.alvavel.oaclient.R.id.handWriteBtn);
                // Tapping the signature image opens the pad again. The new signature replaces
                // map[fieldCode] but leaves the "_isHandWrite" flag as the toggle button last set
                // it.
                handWriteImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //手写签名
                        WritePadDialog writeTabletDialog = new WritePadDialog(mContext, new DialogListener() {

                            @Override
                            public void refreshActivity(Object object) {
                                Bitmap mSignBitmap = (Bitmap) object;
                                // The opinion value is read when the signature arrives, so the
                                // file name follows the field's current action id. createFile then
                                // overwrites any earlier signature with that name.
                                final String fileName = fieldCode + "_" + field.getOpinionVal().getMyActionId() + ".jpg";
                                Bitmap b = PictureUtils.imageZoom(mSignBitmap, 5.0);
                                // createFile writes the zoomed bitmap as JPEG and returns its
                                // path. Both the path and the bitmap go to the encoder, and the
                                // resulting base64 text becomes the field's value.
                                String base64Code = ReadImgToBinary2.imgToBase64(createFile(b, fileName), b, null);
                                handWriteImg.setImageBitmap(b);
                                ArrayList<String> array = new ArrayList<String>();
                                array.add(base64Code);
                                map.put(fieldCode, array);
                            }
                        });
                        writeTabletDialog.show();
                    }
                });
                // The button label holds the mode. A label equal to the hand_write string switches
                // to signing, and any other label switches back to typing. Each branch flips the
                // label, so the next tap toggles again.
                handWriteBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Button btn = (Button) v;
                        String text = btn.getText().toString();
                        if (text.equals(mContext.getResources().getString(com.alvavel.oaclient.R.string.hand_write))) {

                            handWriteImg.setBackgroundResource(R.color.transparent);
                            handWriteImg.setVisibility(View.VISIBLE);
                            opinionValEditText.setVisibility(View.GONE);
                            ArrayList<String> array2 = new ArrayList<String>();
                            array2.add("1");
                            // The companion key fieldCode + "_isHandWrite" holds "1" for a
                            // signature and "0" for typed text, alongside the value itself. It is
                            // set after the box is hidden, whose focus loss stores "0".
                            map.put(fieldCode + "_isHandWrite", array2);
                            WritePadDialog writeTabletDialog = new WritePadDialog(mContext, new DialogListener() {
                                @Override
                                public void refreshActivity(Object object) {
                                    Bitmap mSignBitmap = (Bitmap) object;
                                    final String fileName = fieldCode + "_" + field.getOpinionVal().getMyActionId() + ".jpg";
                                    Bitmap b = PictureUtils.imageZoom(mSignBitmap, 5.0);
                                    String base64Code = ReadImgToBinary2.imgToBase64(createFile(b, fileName), b, null);
                                    handWriteImg.setImageBitmap(b);
                                    ArrayList<String> array = new ArrayList<String>();
                                    array.add(base64Code);
                                    map.put(fieldCode, array);
                                }
                            });
                            // The pad opens before the label flips. Dismissing it without signing
                            // still leaves the row in signature mode, with the flag at "1" and
                            // map[fieldCode] unchanged.
                            writeTabletDialog.show();
                            btn.setText(mContext.getString(com.alvavel.oaclient.R.string.input_write));

                        } else {
                            // Returning to typing clears the box and sets the flag to "0". Any
                            // base64 signature stays in map[fieldCode] until the box loses focus
                            // with text, because an empty required box only shows an error.
                            ArrayList<String> array2 = new ArrayList<String>();
                            array2.add("0");
                            map.put(fieldCode + "_isHandWrite", array2);
                            btn.setText(mContext.getString(com.alvavel.oaclient.R.string.hand_write));
                            handWriteImg.setVisibility(View.GONE);
                            opinionValEditText.setText("");
                            opinionValEditText.setVisibility(View.VISIBLE);
                        }
                    }
                });
                //判断当前意见是否有印章
                if (opinionExValObj.isExistStamp()) {
                    currentRealNameText.setVisibility(View.GONE);
                    stampImage.setVisibility(View.VISIBLE);
                    String url = MethodUtil.readWebUrl(mContext) + "/public/flow_getfile.jsp?op=stamp&skey=" + MethodUtil.readSkey(mContext) + "&" + "opinionName=" + opinionExValObj.getOpinionName();
                    imageLoader.displayImage(url, stampImage, options);
                } else {
                    currentRealNameText.setVisibility(View.VISIBLE);
                    stampImage.setVisibility(View.GONE);
                    currentRealNameText.setText(opinionExValObj.getOpinionRealName());
                }
                // Shows the device's current time, formatted to the minute, rather than a time
                // stored with the opinion.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                String time = df.format(new Date());
                opinionTimeText.setText(time);
                // Pre-fills any draft content already saved for this step. A null content leaves
                // the layout's default text.
                if (opinionExValObj.getOpinionContent() != null) {
                    opinionValEditText.setText(opinionExValObj.getOpinionContent());
                }

                // The value is committed only on focus loss, not per keystroke. A required field
                // left blank gets an error and the map is left untouched. Otherwise the text and a
                // "0" flag are stored, for example map[code] = ["Agree"] and map[code +
                // "_isHandWrite"] = ["0"].
                opinionValEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            //NotNull
                            if (field.isNull() == false && "".equals(((EditText) v).getText().toString())) {
                                String estring = "不能为空!";
                                SpannableStringBuilder ssbuilder = new SpannableStringBuilder(estring);
                                // Colours the error message black; the span covers the whole
                                // message.
                                ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.BLACK);//改变提示语句的颜色
                                ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
                                ((EditText) v).setError(ssbuilder);
                            } else {
                                ArrayList<String> array = new ArrayList<String>();
                                array.add(((EditText) v).getText() + "");
                                map.put(fieldCode, array);
                                ArrayList<String> array2 = new ArrayList<String>();
                                array2.add("0");
                                map.put(fieldCode + "_isHandWrite", array2);
                            }
                        }
                    }
                });
                layoutOpinionValueEx.addView(opinionValLinear);

            }
        }

        // Same history rendering as OpinionExMacroByMyFlow, with stamp or name and typed or
        // handwritten content per row.
        List<Opinion> opinionList = field.getOpinions();
        if (opinionList != null && opinionList.size() > 0) {
            for (Opinion opinion : opinionList) {
                final LinearLayout opinionTextLinear = (LinearLayout) LayoutInflater.from(mContext).inflate(com.alvavel.oaclient.R.layout.macro_opinionex_text_layout, null);
                TextView realNameText = (TextView) opinionTextLinear.findViewById(com.alvavel.oaclient.R.id.opinionex_text_person);
                TextView opinionTimeText = (TextView) opinionTextLinear.findViewById(com.alvavel.oaclient.R.id.opinionex_text_time);
                TextView opinionContent = (TextView) opinionTextLinear.findViewById(com.alvavel.oaclient.R.id.opinionex_content_tv);
                final ImageView stampImage = (ImageView) opinionTextLinear.findViewById(com.alvavel.oaclient.R.id.opinionex_text_stamp_image);
                final ImageView handWriteImage = (ImageView) opinionTextLinear.findViewById(com.alvavel.oaclient.R.id.opinionex_text_hand_write_iv);

                int isHandWrite = opinion.getIsHandWrite();
                if (opinion.isExistStamp()) {
                    realNameText.setVisibility(View.GONE);
                    stampImage.setVisibility(View.VISIBLE);
                    String url = MethodUtil.readWebUrl(mContext) + "/public/flow_getfile.jsp?op=stamp&skey=" + MethodUtil.readSkey(mContext) + "&" + "opinionName=" + opinion.getOpinionName();
                    imageLoader.displayImage(url, stampImage, options);
                } else {
                    realNameText.setText(opinion.getOpinionRealName());
                    realNameText.setVisibility(View.VISIBLE);
                    stampImage.setVisibility(View.GONE);
                }
                final String content = StrUtil.getNullStr(opinion.getOpinionContent());
                if (isHandWrite == 0) {
                    opinionContent.setVisibility(View.VISIBLE);
                    opinionContent.setText(opinion.getOpinionContent());
                    handWriteImage.setVisibility(View.GONE);

                } else {
                    opinionContent.setVisibility(View.GONE);
                    handWriteImage.setVisibility(View.VISIBLE);
                    final String fileName = fieldCode + "_" + opinion.getMyActionId() + ".jpg";
                    if (!fileUtils.isFileExists("139cloudoa/upfile/flow/" + fileName)) {
                        ReadImgToBinary2.base64ToBitmap(content, fileName, null);
                    }
                    imageLoader.displayImage("file://sdcard/139cloudoa/upfile/flow/" + fileName, handWriteImage, options);
                }

                opinionTimeText.setText(opinion.getOpinionTime());
                layoutOpinionValueEx.addView(opinionTextLinear);
            }
        }


        return layoutOpinionValueEx;
    }

    /**
     * 意见表的分析 加入签名与否的判断
     *
     * @param field
     * @param imageLoader
     * @param options
     * @return
     */
    public LinearLayout AnalysisOpinionByMacro(final Fields field, final ImageLoader imageLoader, final DisplayImageOptions options) {
        // Builds a text-only opinion section: an optional editable current-step row, then one row
        // per earlier opinion. Unlike the extended builder, it writes no "_isHandWrite" flag and
        // never shows handwritten images.
        LinearLayout layoutOpinion = new LinearLayout(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutOpinion.setLayoutParams(params);
        layoutOpinion.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater opinionsInflater = LayoutInflater.from(mContext);
        //先获取当前执行步骤的意见值
        final Opinion opinionValObj = field.getOpinionVal();

        // Only the RelativeLayout found inside the inflated view is added to the result, not the
        // inflated root.
        if (field.isEditable()) {
            final View relOpinionValView = opinionsInflater.inflate(com.alvavel.oaclient.R.layout.opinion_val_layout, null);
            RelativeLayout opinionValRel = (RelativeLayout) relOpinionValView.findViewById(com.alvavel.oaclient.R.id.opinion_val_real);

            if (opinionValObj != null) {
                final TextView currentRealNameText = (TextView) opinionValRel.findViewById(com.alvavel.oaclient.R.id.opinion_person);
                final EditText opinionValEditText = (EditText) opinionValRel.findViewById(com.alvavel.oaclient.R.id.opinion_val_editext);
                final ImageView stampImage = (ImageView) opinionValRel.findViewById(com.alvavel.oaclient.R.id.stamp_image);
                final TextView opinionTimeText = (TextView) opinionValRel.findViewById(com.alvavel.oaclient.R.id.opinion_time);
                //判断当前意见是否有印章
                if (opinionValObj.isExistStamp()) {
                    currentRealNameText.setVisibility(View.GONE);
                    stampImage.setVisibility(View.VISIBLE);
                    String url = MethodUtil.readWebUrl(mContext) + "/public/flow_getfile.jsp?op=stamp&skey=" + MethodUtil.readSkey(mContext) + "&" + "opinionName=" + opinionValObj.getOpinionName();
                    imageLoader.displayImage(url, stampImage, options);
                } else {
                    currentRealNameText.setVisibility(View.VISIBLE);
                    stampImage.setVisibility(View.GONE);
                    currentRealNameText.setText(opinionValObj.getOpinionRealName());
                }
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                String time = df.format(new Date());
                opinionTimeText.setText(time);
                if (opinionValObj.getOpinionContent() != null) {
                    opinionValEditText.setText(opinionValObj.getOpinionContent());
                }

                opinionValEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Commits on focus loss like the extended builder. A blank required field
                        // shows an error; otherwise the text is stored under field.getCode().
                        if (!hasFocus) {
                            //NotNull
                            if (field.isNull() == false && "".equals(((EditText) v).getText().toString())) {
                                String estring = "不能为空!";
                                SpannableStringBuilder ssbuilder = new SpannableStringBuilder(estring);
                                ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.BLACK);//改变提示语句的颜色
                                ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
                                ((EditText) v).setError(ssbuilder);
                            } else {
                                ArrayList<String> array = new ArrayList<String>();
                                array.add(((EditText) v).getText() + "");
                                map.put(field.getCode(), array);
                            }
                        }
                    }
                });
                layoutOpinion.addView(opinionValRel);

            } else {
                EditText text1 = (EditText) opinionValRel.findViewById(com.alvavel.oaclient.R.id.opinion_val_editext);
                // With no current opinion value, an input row is still added but no listener is
                // attached, so nothing typed there reaches the map.
                layoutOpinion.addView(opinionValRel);
            }
        }

        List<Opinion> opinionList = field.getOpinions();
        if (opinionList != null && opinionList.size() > 0) {
            for (Opinion opinion : opinionList) {
                final View relOpinionView = opinionsInflater.inflate(com.alvavel.oaclient.R.layout.opinion_layout, null);
                RelativeLayout opinionRel = (RelativeLayout) relOpinionView.findViewById(com.alvavel.oaclient.R.id.opinion_real);
                TextView realNameText = (TextView) opinionRel.findViewById(com.alvavel.oaclient.R.id.opinion_person);
                TextView opinionTimeText = (TextView) opinionRel.findViewById(com.alvavel.oaclient.R.id.opinion_time);
                TextView opinionContent = (TextView) opinionRel.findViewById(com.alvavel.oaclient.R.id.opinion_content);
                ImageView stampImage = (ImageView) opinionRel.findViewById(com.alvavel.oaclient.R.id.stamp_image);

                // These rows never check isHandWrite. The content is always set as plain text.
                if (opinion.isExistStamp()) {
                    realNameText.setVisibility(View.GONE);
                    stampImage.setVisibility(View.VISIBLE);
                    String url = MethodUtil.readWebUrl(mContext) + "/public/flow_getfile.jsp?op=stamp&skey=" + MethodUtil.readSkey(mContext) + "&" + "opinionName=" + opinion.getOpinionName();
                    imageLoader.displayImage(url, stampImage, options);
                } else {
                    realNameText.setText(opinion.getOpinionRealName());
                    realNameText.setVisibility(View.VISIBLE);
                    stampImage.setVisibility(View.GONE);
                }

                opinionTimeText.setText(opinion.getOpinionTime());
                opinionContent.setText(opinion.getOpinionContent());
                layoutOpinion.addView(opinionRel);

            }
        }

        return layoutOpinion;
    }

    /**
     * 生成图片文件
     *
     * @param bitmap
     * @param name
     * @return path
     */
    private String createFile(Bitmap bitmap, String name) {
        // Writes the bitmap as a JPEG at the upload path for the given name and returns that
        // file's path. On IOException the trace is printed: a failure before the file is created
        // returns null, and a later failure returns the path.
        String path = null;
        ByteArrayOutputStream baos = null;
        FileOutputStream fos = null;
        try {
            File file = null;
            file = fileUtils.createFile("139cloudoa/upfile/flow/" + name);
            path = file.getPath();
            //向文件中写入内容
            baos = new ByteArrayOutputStream();
            // Compresses into memory at JPEG quality 60 on Android's 0–100 scale, then writes the
            // bytes in one call.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
            byte[] photoBytes = baos.toByteArray();
            if (photoBytes != null) {
                fos = new FileOutputStream(file);
                fos.write(photoBytes);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The two streams are closed in separate try blocks, so a failure closing one does not
            // skip the other.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return path;
    }

}
