package com.alvavel.oaclient.bean;

import android.content.Context;

import java.util.HashMap;

/**
 * 请求参数: NetUtil.post sends requestDataMap as a form to the server address + requestUrl
 * (a path relative to the server, e.g. "/public/android/messages/getdetail?").
 */
public class RequestVo {
    public Context context;
    public String requestUrl;
    public HashMap<String, String> requestDataMap;
}
