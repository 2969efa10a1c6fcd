package com.alvavel.oaclient.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;

import com.alvavel.bpa.commonutils.others.SharedPreferencesUtil;
import com.alvavel.bpa.commonutils.security.Des3;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.oaclient.AppTestBase;
import com.alvavel.oaclient.action.ApplicationAction;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.bean.IconModule;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the workflow tests: opening an icon of the applications tab, list rows, the back key,
 * a browser for the WebView screens (Robolectric's WebView loads nothing), and calls to the server
 * as another user.
 */
abstract class FlowTestBase extends AppTestBase {

    /** Taps an icon of the applications tab, as ApplicationAction does for the main screen. */
    static Activity openIcon(MainXdbActivity main, String iconJson) throws Exception {
        IconModule icon = new Gson().fromJson(iconJson, IconModule.class);
        new ApplicationAction(main, new Handler(Looper.getMainLooper())).mouldeIconClick(icon);
        return next(main);
    }

    static void tapRow(ListView list, int index) {
        list.performItemClick(null, index + 1, 0);
    }

    static void pressBack(Activity a) {
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    static String skey() {
        return new SharedPreferencesUtil(RuntimeEnvironment.getApplication()).getSkey();
    }

    // ------------------------------------------------------------------ the browser

    /**
     * What a browser does with the URL the screen's WebView was told to load: fetches the page,
     * enters it in the history, tells the web client it has loaded and runs the page's script
     * asked for through evaluateJavascript (getJsValue()). Returns the page.
     */
    static String show(WebView wv) throws Exception {
        ShadowWebView sw = shadowOf(wv);
        String url = sw.getLastLoadedUrl();
        String html = get(url);
        sw.pushEntryToHistory(url);
        sw.getWebViewClient().onPageFinished(wv, url);
        answerScript(wv, html);
        return html;
    }

    /** A tap on a link of the page: the web client lets the WebView load it. */
    static String follow(WebView wv, String html, String linkText) throws Exception {
        Matcher m = Pattern.compile("<a href=\"([^\"]+)\">" + Pattern.quote(linkText)).matcher(html);
        assertTrue("no link " + linkText, m.find());
        String base = shadowOf(wv).getLastLoadedUrl();
        String url = new URL(new URL(base), m.group(1).replace("&amp;", "&")).toString();
        assertEquals(false, shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url));
        wv.loadUrl(url);
        return show(wv);
    }

    /** Answers the script the web client evaluated last with what the page's getJsValue() returns. */
    static void answerScript(WebView wv, String html) {
        if (shadowOf(wv).getLastEvaluatedJavascriptCallback() == null) {
            return;
        }
        Matcher m = Pattern.compile("function getJsValue\\(\\)\\{return '([^']*)';\\}").matcher(html);
        String value = m.find() ? JSONObject.quote(m.group(1)) : "null";
        shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    }

    static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, 200, c.getResponseCode());
        return read(c.getInputStream());
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) {
            out.write(b, 0, n);
        }
        return out.toString("UTF-8");
    }

    // ------------------------------------------------------------------ the server as another user

    /** Logs in as {@code account} and posts {@code path} with the key/value pairs; the JSON reply. */
    JSONObject call(String account, String path, String... kv) throws Exception {
        String skey = post(Constant.PASS_AND_LOGIN, "name", account, "password", Des3.encode("123456"), "deviceId", "t")
                .getJSONObject("result").getString("skey");
        String[] all = new String[kv.length + 2];
        all[0] = "skey";
        all[1] = skey;
        System.arraycopy(kv, 0, all, 2, kv.length);
        return post(path, all);
    }

    JSONObject post(String path, String... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(URLEncoder.encode(kv[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(read(c.getInputStream()));
    }
}
