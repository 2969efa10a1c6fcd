/*
 * Checks trimmed strings against two fixed patterns; null gives false.
 */
package com.alvavel.bpa.commonutils.others;

import java.util.regex.Pattern;

/**
 * 正则校验
 */
public class RegexUtil {
    private static final Pattern HYPER_LINK = Pattern.compile("^(?i)(http|https)://.+");
    /**
     * "13812345678" matches; "12812345678" and 12-digit numbers do not.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * 是否带协议头的网址 (http:// or https://)
     */
    public static boolean isHyperLink(String url) {
        return url != null && HYPER_LINK.matcher(url.trim()).matches();
    }

    /**
     * 是否大陆手机号: 11 digits starting with 13–19
     */
    public static boolean isMobileNO(String mobile) {
        return mobile != null && MOBILE.matcher(mobile.trim()).matches();
    }
}
