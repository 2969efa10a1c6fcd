package com.alvavel.bpa.commonutils.others;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 计算公式解析: finds the field codes a formula uses.
 */
public class ExpressionByCompute {
    /** a field code: a letter or underscore, then letters, digits or underscores */
    private static final Pattern CODE = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /**
     * 公式中的变量, comma-separated in order of first use, e.g. "(a1+a12)*price" -> "a1,a12,price".
     * A formula without variables gives "".
     */
    public static String ExpressionString(String formula) {
        if (formula == null) {
            return "";
        }
        Set<String> codes = new LinkedHashSet<String>();
        Matcher m = CODE.matcher(formula);
        while (m.find()) {
            codes.add(m.group());
        }
        StringBuilder sb = new StringBuilder();
        for (String code : codes) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(code);
        }
        return sb.toString();
    }
}
