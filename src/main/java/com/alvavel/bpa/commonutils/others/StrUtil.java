/*
 * Static string helpers: null to empty, UTF-8 URL encoding, undoing entity escapes in JSON text,
 * and ordering an array by string length.
 */
package com.alvavel.bpa.commonutils.others;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 字符串工具
 */
public class StrUtil {

    /**
     * null 转为 ""
     */
    public static String getNullStr(Object obj) {
        if (obj == null) {
            return "";
        }
        return obj.toString();
    }

    /**
     * URL编码 (UTF-8), for values put into a query string
     */
    public static String UrlEncode(String str) {
        if (str == null) {
            return "";
        }
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a required charset on every Java platform, so this branch, which returns
            // the text unencoded, does not run.
            return str;
        }
    }

    /**
     * 还原被转义的JSON文本: HTML entities and escaped quotes become the plain characters again.
     */
    public static String decodeJSON(String str) {
        if (str == null) {
            return "";
        }
        // "&amp;" is undone last so that one pass removes only one level: "&amp;quot;" becomes
        // "&quot;", not a quote.
        return str.replace("&quot;", "\"")
                .replace("&#34;", "\"")
                .replace("&#39;", "'")
                .replace("&apos;", "'")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("\\\"", "\"")
                .replace("&amp;", "&");
    }

    /**
     * 按字符串长度由长到短排序 (a12 before a1)
     */
    public static String[] bubbleSortByStringLen(String[] arr) {
        if (arr == null) {
            return null;
        }
        // Works on a copy, so the caller's array is untouched; elements must not be null, since
        // length() is called on each.
        String[] sorted = arr.clone();
        for (int i = 0; i < sorted.length - 1; i++) {
            for (int j = 0; j < sorted.length - 1 - i; j++) {
                // Swapping only when strictly shorter keeps strings of equal length in their input
                // order: {"b","a12","c"} becomes {"a12","b","c"}.
                if (sorted[j].length() < sorted[j + 1].length()) {
                    String tmp = sorted[j];
                    sorted[j] = sorted[j + 1];
                    sorted[j + 1] = tmp;
                }
            }
        }
        return sorted;
    }
}
