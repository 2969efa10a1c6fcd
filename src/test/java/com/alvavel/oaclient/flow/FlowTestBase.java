package com.alvavel.oaclient.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.alvavel.oaclient.AppTestBase;
import com.alvavel.oaclient.activity.flow.WorkFlowActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the workflow tests: the flow screen's buttons, and a browser for the WebView screens
 * (Robolectric's WebView loads nothing).
 */
abstract class FlowTestBase extends AppTestBase {

    @Before
    public void storage() {
        mountStorage();
    }

    /**
     * Taps a button of the flow screen (WorkFlowActivity: pending, my flows, start a flow) and returns
     * the screen it opens. The app reaches the flow screen only by the back keys of the flow lists and
     * of the start screen (no module or "+" item opens it), so it is started directly.
     */
    static Activity fromFlowScreen(int button) throws Exception {
        Activity hub = start(new Intent(RuntimeEnvironment.getApplication(), WorkFlowActivity.class));
        hub.findViewById(button).performClick();
        return next(hub);
    }

    /** The first page of the flows pending for {@code account}, as the server lists them to that user's phone. */
    JSONArray pending(String account) throws Exception {
        return call(account, "/public/android/flow/doingorreturn", "pagenum", "1", "pagesize", "10").getJSONArray("list");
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
}
