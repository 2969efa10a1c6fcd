package com.alvavel.oaclient.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewParent;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvavel.oaclient.base.BaseWebViewActivity;
import com.alvavel.oaclient.fragment.XddFragment;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Web client of the app's WebViews. Links stay in the WebView; other schemes (tel:, mailto:) go to
 * the app that handles them. When a page has loaded, its settings for the screen are read through
 * callJS: a page may define the script function getJsValue() returning a JSON text (or object)
 * with the keys isOnlyCamera, btnBackShow, btnListShow, btnAddShow, btnAddUrl and btnBackUrl, which
 * is passed to setJsValue of the screen showing the WebView (BaseWebViewActivity and its children,
 * XddFragment).
 */
public class MyWebViewClient extends WebViewClient {
    /**
     * Gives the page's getJsValue() as a JSON text, or null when the page does not define it.
     */
    private static final String JS_GET_VALUE = "(function(){"
            + "if(typeof getJsValue!='function'){return null;}"
            + "var v=getJsValue();"
            + "return (v==null||typeof v=='string')?v:JSON.stringify(v);"
            + "})()";

    private WebView webView;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        webView = view;
        String scheme = Uri.parse(url).getScheme();
        if (scheme == null || scheme.equals("http") || scheme.equals("https") || scheme.equals("file")
                || scheme.equals("javascript") || scheme.equals("about")) {
            return false;
        }
        try {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        webView = view;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        webView = view;
        callJS(false);
    }

    /**
     * Reads the loaded page's settings and passes them to the screen. With isChooseFile (the page
     * asked for a file) the screen's photo/album choice is opened afterwards, so isOnlyCamera of
     * the page is in force.
     */
    public void callJS(final boolean isChooseFile) {
        if (webView == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 19) {
            webView.evaluateJavascript(JS_GET_VALUE, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    setJsValue(toText(value), isChooseFile);
                }
            });
        } else {
            setJsValue(null, isChooseFile);
        }
    }

    /**
     * The script result comes JSON encoded: a quoted text, an object, or null.
     */
    private String toText(String value) {
        if (value == null) {
            return null;
        }
        try {
            Object result = new JSONTokener(value).nextValue();
            if (result instanceof String) {
                return (String) result;
            }
            if (result instanceof JSONObject) {
                return result.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void setJsValue(String jsValue, boolean isChooseFile) {
        Activity activity = getActivity(webView.getContext());
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // A page without settings leaves the screen as it is.
        boolean hasValue = jsValue != null && !"".equals(jsValue) && !"null".equals(jsValue);
        if (activity instanceof BaseWebViewActivity) {
            BaseWebViewActivity webViewActivity = (BaseWebViewActivity) activity;
            if (hasValue) {
                webViewActivity.setJsValue(jsValue);
            }
            if (isChooseFile) {
                webViewActivity.chooseDialog();
            }
        } else if (activity instanceof FragmentActivity && hasValue) {
            List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
            if (fragments == null) {
                return;
            }
            for (Fragment fragment : fragments) {
                if (fragment instanceof XddFragment && isInside(webView, fragment.getView())) {
                    ((XddFragment) fragment).setJsValue(jsValue);
                }
            }
        }
    }

    private static Activity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private static boolean isInside(View view, View root) {
        if (root == null) {
            return false;
        }
        ViewParent parent = view.getParent();
        if (view == root) {
            return true;
        }
        while (parent != null) {
            if (parent == root) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }
}
