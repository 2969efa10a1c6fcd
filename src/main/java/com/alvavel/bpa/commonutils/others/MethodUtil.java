package com.alvavel.bpa.commonutils.others;

import android.content.Context;

import com.alvavel.bpa.network.NetUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.oaclient.bean.RequestVo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * 服务器地址与会话key
 */
public class MethodUtil {

    /**
     * 服务器地址: the stored address, without a trailing "/" (callers append "/public/...").
     */
    public static String readWebUrl(Context context) {
        String url = new SharedPreferencesUtil(context).getServerUrl();
        if (url == null) {
            return "";
        }
        url = url.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * 会话key: the skey stored by the last login.
     */
    public static String readSkey(Context context) {
        return new SharedPreferencesUtil(context).getSkey();
    }

    /**
     * 重新获取会话key: logs in again with the stored account and password (the same request the
     * login screen makes) and stores the new skey. It waits for the answer, so the caller reads the
     * fresh key with readSkey as soon as this returns. The request runs on its own thread, as the
     * callers are on the UI thread. Returns whether a new skey was stored, so that callers repeat
     * their request only then (a stored password that the server refuses would else loop).
     */
    public static boolean getSkeyFromService(final Context context) {
        final SharedPreferencesUtil spUtil = new SharedPreferencesUtil(context);
        final HashMap<String, String> map = new HashMap<String, String>();
        final boolean[] renewed = new boolean[1];
        map.put("name", spUtil.getAccount());
        // The stored password is already in the form the server expects (Des3 when ENCRYPT_PWD).
        map.put("password", spUtil.getPwd());
        map.put("deviceId", StrUtil.getNullStr(new MobileUtil(context).getIMEI()));
        map.put("client", "Android");
        final RequestVo vo = new RequestVo();
        vo.context = context;
        vo.requestUrl = Constant.PASS_AND_LOGIN;
        vo.requestDataMap = map;
        Thread thread = new Thread() {
            @Override
            public void run() {
                String content = NetUtil.post(vo);
                if (content == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(content);
                    if (json.getInt("res") == 0) {
                        JSONObject result = json.getJSONObject("result");
                        if (result.getInt("returnCode") == 0) {
                            spUtil.setSkey(result.getString("skey"));
                            renewed[0] = true;
                        }
                    }
                } catch (JSONException e) {
                    MyLogger.getLogger(MethodUtil.class.getName()).e(e.getMessage());
                }
            }
        };
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return renewed[0];
    }
}
