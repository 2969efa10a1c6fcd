/*
 * Base screen that hosts a WebView under a TopBar, with subclasses supplying the layout, the ids
 * of the two views and the URL to load. getView inflates the layout, wires the chrome, page and
 * download clients, configures the WebView and loads the subclass URL. When a page asks for a
 * file, the chrome client hands a pending callback to this activity, the user picks camera, album
 * or cancel in a bottom dialog, and onActivityResult or answerUploadWithNull answers that callback
 * once. A JSON string passed to setJsValue sets the camera-only flag, button settings and the back
 * target that goBack follows. The hardware back key and the top-bar left button both go through
 * goBack.
 */
package com.alvavel.oaclient.base;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.alvavel.bpa.commonutils.ImageUtil;
import com.alvavel.bpa.commonutils.others.SharedPreferencesUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.activity.flow.FlowWebviewActivity;
import com.alvavel.oaclient.activity.module.LinkWebviewActivity;
import com.alvavel.oaclient.activity.module.ModuleWebviewActivity;
import com.alvavel.oaclient.webview.MyWebChromeClient;
import com.alvavel.oaclient.webview.MyWebViewClient;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseWebViewActivity extends BaseActivity implements MyWebChromeClient.OpenFileChooserCallBack {
    /**
     * All three hide constants share the value 0, so they cannot be told apart by value.
     */
    public static final int BTN_ADD_HIDE = 0;
    public static final int BTN_BACK_HIDE = 0;
    public static final int BTN_LIST_HIDE = 0;
    private Intent mSourceIntent;

    /**
     * Set only by setJsValue; when true, chooseDialog hides the album button so the camera is the
     * only choice.
     */
    private boolean isOnlyeCamera = false;
    /**
     * The -1 defaults stay until setJsValue finds the matching JSON key.
     */
    private int btnBackShow = -1;
    private int btnListShow = -1;
    private int btnAddShow = -1;
    /**
     * Both URLs stay empty until setJsValue finds their keys; an empty back URL makes goBack fall
     * back to WebView history.
     */
    private String btnAddUrl = "";
    private String btnBackUrl = "";

    public TopBar getTopBar() {
        return topbar;
    }

    public String getBtnAddUrl() {
        return btnAddUrl;
    }

    public int getBtnAddShow() {
        return btnAddShow;
    }

    public String getBtnBackUrl() {
        return btnBackUrl;
    }

    public void setBtnBackShow(int btnBackShow) {

    }

    public void setBtnListShow(int btnListShow) {

    }

    /**
     * 父类继承时需要重写的方法，获取子类layout id的方法
     */
    public abstract int getViewLayoutId();

    public abstract int getWebViewLayoutId();//获取webview layout id
    public abstract int getTopbarLayoutId();
    private TopBar topbar;
    private Button leftBtn;
    private WebView webView;
    public TextView titleTv;
    public ValueCallback<Uri[]> mUploadMsgForAndroid5;

    @Override
    public View getView(){
        // The layout and the ids of its WebView and TopBar come from the subclass; if either
        // lookup returns null, the calls below throw NullPointerException.
        View v = LayoutInflater.from(this).inflate(getViewLayoutId(), null);
        webView = (WebView) v.findViewById(getWebViewLayoutId());
        // This activity is passed to the chrome client and implements its OpenFileChooserCallBack
        // interface.
        MyWebChromeClient myWebChromeClient = new MyWebChromeClient(BaseWebViewActivity.this);
        webView.setWebChromeClient(myWebChromeClient);
        // Kept in a field because both file-chooser callbacks call callJS on it, so they need
        // getView to have run first.
        myWebViewClient= new MyWebViewClient();
        webView.setWebViewClient(myWebViewClient);
        webView.setDownloadListener(new MyWebViewDownLoadListener());
        // Remote debugging is enabled only on API 19 or later, where the static method exists, and
        // only for debuggable builds.
        if (Build.VERSION.SDK_INT >= 19) {
            //程序调试的时候打开
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        topbar = (TopBar) v.findViewById(getTopbarLayoutId());
        titleTv = topbar.getTitle();
        //将来要添加上按钮的话这里看具体情况处理
        leftBtn = topbar.getLeftBtn();
        // The left button and the hardware back key share goBack, so both follow the same back
        // target.
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Pages are loaded from the network rather than from the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDatabaseEnabled(true) ;
        // The geolocation database is kept in the app-private "database" directory, which getDir
        // creates if it is missing.
        String dir =
                getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        //启用地理定位
        webSettings.setGeolocationEnabled(true);
//设置定位的数据
        webSettings.setGeolocationDatabasePath(dir);
        webSettings.setDomStorageEnabled(true);
        // initInfo runs before the first load and creates the image directory; an override that
        // does not call super.initInfo skips that step.
        initInfo();
        webView.loadUrl(loadUrlStr());
        return v;
    }

    /**
     * The target comes from btnBackUrl. Null or empty falls back to backAction, which steps back
     * in history or finishes. The literal "main" opens MainXdbActivity, and any other value opens
     * in LinkWebviewActivity as the "link" extra. In those last two cases this activity finishes,
     * so it is replaced rather than stacked. For example, after
     * setJsValue("{\"btnBackUrl\":\"main\"}"), back opens MainXdbActivity.
     */
    public void goBack(){
        String urlForRedirect = getBtnBackUrl();
        if(urlForRedirect == null || "".equals(urlForRedirect)){
            backAction();
            return;
        }
        if("main".equals(urlForRedirect)){
            Intent intent = new Intent(this, MainXdbActivity.class);
            startActivity(intent);
            finish();
        }else{
            Intent intent = new Intent(this, LinkWebviewActivity.class);
            intent.putExtra("link", urlForRedirect);
            startActivity(intent);
            finish();
        }
    }

    private MyWebViewClient myWebViewClient;
    /**
     * Needs getView to have run, since webView is assigned there.
     */
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * 需要重写的抽象方法，用以加载url
     */
    public abstract String loadUrlStr();
    public void initInfo() {
        fixDirPath();
    }
    private ValueCallback<Uri> mUploadMsg;

    @Override
    public void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType) {
        mUploadMsg = uploadMsg;
        myWebViewClient.callJS(true);
    }

    @Override
    public boolean openFileChooserCallBackAndroid5(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                                   WebChromeClient.FileChooserParams fileChooserParams) {
        // The array callback stays pending under the same rules as the single-Uri one.
        mUploadMsgForAndroid5 = filePathCallback;
        myWebViewClient.callJS(true);
        return true;
    }
    private String jsValue;
    public String getJsValue() {
        return jsValue;
    }

    /**
     * The raw string is stored even when it is not valid JSON. Null, empty and the text "null"
     * leave every flag unchanged. For a JSON object, isOnlyeCamera is reset to false unless its
     * key holds "true". The button and URL fields change only when their key is present, so values
     * from an earlier call persist. Example: {"btnAddShow":1} sets btnAddShow to 1, resets
     * isOnlyeCamera to false and keeps the earlier btnBackUrl.
     */
    public void setJsValue(String jsValue) {
        this.jsValue = jsValue;
        if(jsValue != null && !"".equals(jsValue) && !"null".equals(jsValue)){
            try {
                JSONObject jsonObject = new JSONObject(jsValue);
                if(jsonObject.has("isOnlyCamera")){
                    if("true".equals(jsonObject.getString("isOnlyCamera"))){
                        isOnlyeCamera = true;
                    }else{
                        isOnlyeCamera = false;
                    }
                }else{
                    isOnlyeCamera = false;
                }
                if(jsonObject.has("btnBackShow")){
                    btnBackShow = jsonObject.getInt("btnBackShow");
                }
                if(jsonObject.has("btnListShow")){
                    btnListShow = jsonObject.getInt("btnListShow");
                }
                if(jsonObject.has("btnAddShow")){
                    btnAddShow = jsonObject.getInt("btnAddShow");
                }
                if(jsonObject.has("btnAddUrl")){
                    btnAddUrl = jsonObject.getString("btnAddUrl");
                }
                if(jsonObject.has("btnBackUrl")){
                    btnBackUrl = jsonObject.getString("btnBackUrl");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public int getBtnBackShow() {
        return btnBackShow;
    }

    public int getBtnListShow() {
        return btnListShow;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here so it takes the goBack route instead of the default
        // finish.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    private Dialog menuDialog;
    /**
     * 弹出对话框选择按钮
     */
    public void chooseDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.activity_change_headicon_dialog,
                null);
        Button changeButton = (Button) view
                .findViewById(R.id.change_head);
        changeButton.setText("请选择");
        Button btnPhoto = (Button) view.findViewById(R.id.take_photo);
        btnPhoto.setOnClickListener(this);
        btnPhoto.setTag(2);
        Button btnAlbum = (Button) view.findViewById(R.id.choose_album);
        btnAlbum.setOnClickListener(this);
        btnAlbum.setTag(1);
        if(isOnlyeCamera){
            btnAlbum.setVisibility(View.GONE);
        }else{
            btnAlbum.setVisibility(View.VISIBLE);
        }
        Button btnCancel = (Button) view.findViewById(R.id.cancelBtn);
        btnCancel.setTag(0);
        btnCancel.setOnClickListener(this);
        WindowManager manager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        menuDialog = new Dialog(this, R.style.transparentFrameWindowStyle); //创建dialog
        // The content spans the display width minus 10 pixels and wraps its height.
        menuDialog.setContentView(view, new ViewGroup.LayoutParams(manager.getDefaultDisplay().getWidth() - 10,
                ViewGroup.LayoutParams.WRAP_CONTENT));   //view 是要显示的布局 Lp为框的长宽 重要

        Window window = menuDialog.getWindow();
        window.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        wl.y = manager.getDefaultDisplay().getHeight();
        menuDialog.onWindowAttributesChanged(wl);
        menuDialog.setCanceledOnTouchOutside(false); //点击外部不能dismiss

        menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The first back press answers any pending upload callback with null before
                // dismissing, so the page's file input gets a reply; returning false lets the key
                // go on to normal handling.
                if(keyCode == KeyEvent.KEYCODE_BACK){
                    if (event.getRepeatCount() == 0) {
                        if (mUploadMsg != null) {
                            mUploadMsg.onReceiveValue(null);
                        }
                        if (mUploadMsgForAndroid5 != null) {
                            mUploadMsgForAndroid5.onReceiveValue(null);
                        }
                        menuDialog.dismiss();
                    }
                }
                return false;
            }
        });

        menuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The field is cleared on every dismissal, so it is non-null only while the dialog
                // is showing.
                menuDialog = null;
            }
        });
        menuDialog.show();
    }

    @Override
    public void onClick(View v) {
        // Every view routed here must carry an Integer tag, as the three dialog buttons do; a view
        // without one throws when the tag is unboxed.
        super.onClick(v);
        int tag = (Integer) v.getTag();
        switch (tag) {
            case 0:   //取消
                menuDialog.dismiss();
                answerUploadWithNull();
                break;
            case 1: //相册
                menuDialog.dismiss();
                choose_album();
                break;
            case 2: //拍摄
                menuDialog.dismiss();
                takePhoto();
                break;
        }
    }

    /**
     * The capture intent is stored first so onRequestPermissionsResult can launch it once
     * permission arrives. On API 23 and later without camera permission, camera and storage are
     * requested with code 1 and the method returns. Otherwise the intent starts with request code
     * 10000, which onActivityResult handles.
     */
    public void takePhoto() {
        // 首先设置权限请求
        mSourceIntent = ImageUtil.takeBigPicture();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //验证是否许可权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return;
            } else {
                this.startActivityForResult(mSourceIntent, 10000);
            }
        }else{
            this.startActivityForResult(mSourceIntent, 10000);
        }

    }

    /**
     * Starts the picker with request code 10001 without checking any permission; mSourceIntent is
     * kept for path resolution in onActivityResult.
     */
    public void choose_album() {
        mSourceIntent = ImageUtil.choosePicture();
        this.startActivityForResult(mSourceIntent, 10001);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 from takePhoto is handled, and only the first grant result, the
        // camera, decides the outcome. If it is granted, the stored capture intent starts.
        // Anything else, including an empty result array, answers the upload with null.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.startActivityForResult(mSourceIntent, 10000);
            } else {
                answerUploadWithNull();
            }
        }
    }

    /**
     * Answers whichever callbacks are pending with null and clears them, so a second call does
     * nothing.
     */
    private void answerUploadWithNull() {
        if (mUploadMsg != null) {
            mUploadMsg.onReceiveValue(null);
            mUploadMsg = null;
        }
        if (mUploadMsgForAndroid5 != null) {
            mUploadMsgForAndroid5.onReceiveValue(null);
            mUploadMsgForAndroid5 = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK answers pending uploads with null before the request
        // code is looked at, so the scan branch also runs only on RESULT_OK.
        if (resultCode != this.RESULT_OK) {
            answerUploadWithNull();
            return;
        }
        SharedPreferencesUtil spUtil = new SharedPreferencesUtil(this);
        int maxSize = spUtil.getPhotoMaxSize();
        int quality = spUtil.getPhotoQuality();
        switch (requestCode) {
            // A scan result carries a "result" string and an optional "param", which becomes ""
            // when absent. A blank or whitespace-only result shows an error toast instead of
            // opening ModuleWebviewActivity.
            case 1000:
                // 扫码结果，打开对应的模块页面
                Bundle extras = data.getExtras();
                String result = extras.getString("result");
                String param = extras.getString("param");
                if (param == null) {
                    param = "";
                }
                if (result != null && !result.trim().equals("")) {
                    Intent moduleIntent = new Intent(this, ModuleWebviewActivity.class);
                    moduleIntent.putExtra("rqcodeData", result);
                    moduleIntent.putExtra("param", param);
                    startActivity(moduleIntent);
                } else {
                    ToastUtil.showShortMessage(this, "扫描出错");
                }
                break;
            // Camera result. Below Lollipop the single-Uri callback is answered; from Lollipop on,
            // the array callback is. If the matching callback is null, nothing happens. A missing
            // path or file is logged and answered with null.
            case 10000:
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        if(mUploadMsg==null) return;
                        // The path is resolved from the stored mSourceIntent together with the
                        // returned data, so mSourceIntent must still be the intent launched for
                        // this request.
                        String sourcePath = ImageUtil.retrievePath(BaseWebViewActivity.this, mSourceIntent, data);
                        if (!TextUtils.isEmpty(sourcePath) && (new File(sourcePath)).exists()) {
                            Uri uri = Uri.fromFile(new File(sourcePath));
                            mUploadMsg.onReceiveValue(uri);
                            mUploadMsg = null;
                        } else {
                            Log.e(FlowWebviewActivity.class.getName(), "sourcePath empty or not exists.");
                            answerUploadWithNull();
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if(mUploadMsgForAndroid5==null) return;
                            String sourcePath = ImageUtil.retrievePath(BaseWebViewActivity.this, mSourceIntent, data);
                            if (!TextUtils.isEmpty(sourcePath) && (new File(sourcePath)).exists()) {
                                Uri uri = Uri.fromFile(new File(sourcePath));
                                mUploadMsgForAndroid5.onReceiveValue(new Uri[]{uri});
                                mUploadMsgForAndroid5 = null;
                            } else {
                                Log.e(FlowWebviewActivity.class.getName(), "sourcePath empty or not exists.");
                                answerUploadWithNull();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // The album result is answered by the same rules as the camera result above, and its
            // path is again resolved from mSourceIntent and the returned data.
            case 10001:
                Uri uri;

                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        if(mUploadMsg==null) return;
                        String sourcePath = ImageUtil.retrievePath(BaseWebViewActivity.this, mSourceIntent, data);
                        if (!TextUtils.isEmpty(sourcePath) && (new File(sourcePath)).exists()) {
                            uri = Uri.fromFile(new File(sourcePath));
                            mUploadMsg.onReceiveValue(uri);
                            mUploadMsg = null;
                        } else {
                            Log.e(FlowWebviewActivity.class.getName(), "sourcePath empty or not exists.");
                            answerUploadWithNull();
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if(mUploadMsgForAndroid5==null) return;
                            String sourcePath = ImageUtil.retrievePath(BaseWebViewActivity.this, mSourceIntent, data);
                            if (!TextUtils.isEmpty(sourcePath) && (new File(sourcePath)).exists()) {
                                uri = Uri.fromFile(new File(sourcePath));
                                mUploadMsgForAndroid5.onReceiveValue(new Uri[]{uri});
                                mUploadMsgForAndroid5 = null;

                            } else {
                                Log.e(FlowWebviewActivity.class.getName(), "sourcePath empty or not exists.");
                                answerUploadWithNull();
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Makes sure the directory from ImageUtil.getDirPath exists, creating missing parent folders
     * too.
     */
    private void fixDirPath() {
        String path = ImageUtil.getDirPath();
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
    }
    /**
     * Steps back in WebView history when possible and closes the activity otherwise.
     */
    public void backAction(){
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // CookieManager is process-wide, so clearing session cookies here affects every WebView in
        // the app, while persistent cookies and cookie acceptance remain.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true) ;
        cookieManager.removeSessionCookie() ;
    }

    /**
     * Downloads are not handled in the app: the URL goes to whichever app handles ACTION_VIEW for
     * it, and startActivity throws ActivityNotFoundException if none does.
     */
    private class MyWebViewDownLoadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                    long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

}
