package com.alvavel.bpa.commonutils.others;

import java.math.BigDecimal;

/**
 * 人民币金额大写, e.g. 1234.5 -> 壹仟贰佰叁拾肆元伍角
 */
public class ChineseCurrency {
    private static final String[] DIGITS = {"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};
    private static final String[] UNITS = {"", "拾", "佰", "仟"};
    private static final String[] SECTIONS = {"", "万", "亿", "万亿"};

    public static String toChineseCurrency(double amount) {
        BigDecimal value = new BigDecimal(Double.toString(amount)).setScale(2, BigDecimal.ROUND_HALF_UP);
        String prefix = "";
        if (value.signum() < 0) {
            prefix = "负";
            value = value.negate();
        }
        long fen = value.movePointRight(2).longValue();
        long yuan = fen / 100;
        int jiao = (int) (fen / 10 % 10);
        int f = (int) (fen % 10);
        if (fen == 0) {
            return "零元整";
        }
        StringBuilder sb = new StringBuilder(prefix);
        if (yuan > 0) {
            sb.append(integerPart(yuan)).append("元");
        }
        if (jiao == 0 && f == 0) {
            sb.append("整");
        } else {
            if (jiao > 0) {
                sb.append(DIGITS[jiao]).append("角");
            } else if (yuan > 0) {
                sb.append("零");
            }
            if (f > 0) {
                sb.append(DIGITS[f]).append("分");
            } else {
                sb.append("整");
            }
        }
        return sb.toString();
    }

    private static String integerPart(long yuan) {
        java.util.List<Integer> parts = new java.util.ArrayList<Integer>();
        while (yuan > 0) {
            parts.add((int) (yuan % 10000));
            yuan /= 10000;
        }
        StringBuilder sb = new StringBuilder();
        boolean pendingZero = false;
        for (int i = parts.size() - 1; i >= 0; i--) {
            int part = parts.get(i);
            if (part == 0) {
                pendingZero = sb.length() > 0;
                continue;
            }
            if (sb.length() > 0 && (pendingZero || part < 1000)) {
                sb.append("零");
            }
            sb.append(sectionText(part)).append(SECTIONS[i]);
            pendingZero = false;
        }
        return sb.toString();
    }

    private static String sectionText(int part) {
        StringBuilder sb = new StringBuilder();
        boolean zero = false;
        for (int i = 3; i >= 0; i--) {
            int d = (int) (part / Math.pow(10, i)) % 10;
            if (d == 0) {
                zero = sb.length() > 0;
            } else {
                if (zero) {
                    sb.append("零");
                    zero = false;
                }
                sb.append(DIGITS[d]).append(UNITS[i]);
            }
        }
        return sb.toString();
    }
}
