package com.alvavel.bpa.commonutils.others;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * 四则运算: evaluates + - * / %, parentheses and unary signs over decimal numbers.
 */
public class ComputeUtil {

    /**
     * 计算表达式, e.g. "(3+5)*2" -> "16". An expression that cannot be evaluated (a variable left
     * in it, division by zero) gives "".
     */
    public static String computeString(String expr) {
        if (expr == null) {
            return "";
        }
        try {
            Parser parser = new Parser(expr.replace('{', '(').replace('}', ')')
                    .replace('[', '(').replace(']', ')').replace('×', '*').replace('÷', '/'));
            BigDecimal value = parser.parse();
            value = value.stripTrailingZeros();
            if (value.signum() == 0) {
                return "0";
            }
            return value.toPlainString();
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * 保留小数位: roundHalfUp5 true rounds half up (四舍五入), false cuts the extra digits off.
     */
    public static double round(double v, int scale, boolean roundHalfUp5) {
        if (scale < 0) {
            scale = 0;
        }
        BigDecimal b = new BigDecimal(Double.toString(v));
        return b.setScale(scale, roundHalfUp5 ? BigDecimal.ROUND_HALF_UP : BigDecimal.ROUND_DOWN).doubleValue();
    }

    private static class Parser {
        private final String s;
        private int pos;

        Parser(String s) {
            this.s = s;
        }

        BigDecimal parse() {
            BigDecimal v = expression();
            skipSpaces();
            if (pos != s.length()) {
                throw new IllegalArgumentException("unexpected '" + s.charAt(pos) + "'");
            }
            return v;
        }

        private BigDecimal expression() {
            BigDecimal v = term();
            while (true) {
                skipSpaces();
                if (eat('+')) {
                    v = v.add(term());
                } else if (eat('-')) {
                    v = v.subtract(term());
                } else {
                    return v;
                }
            }
        }

        private BigDecimal term() {
            BigDecimal v = factor();
            while (true) {
                skipSpaces();
                if (eat('*')) {
                    v = v.multiply(factor());
                } else if (eat('/')) {
                    v = v.divide(factor(), MathContext.DECIMAL64);
                } else if (eat('%')) {
                    v = v.remainder(factor());
                } else {
                    return v;
                }
            }
        }

        private BigDecimal factor() {
            skipSpaces();
            if (eat('+')) {
                return factor();
            }
            if (eat('-')) {
                return factor().negate();
            }
            if (eat('(')) {
                BigDecimal v = expression();
                skipSpaces();
                if (!eat(')')) {
                    throw new IllegalArgumentException("missing )");
                }
                return v;
            }
            int start = pos;
            while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                pos++;
            }
            if (start == pos) {
                throw new IllegalArgumentException("number expected at " + pos);
            }
            return new BigDecimal(s.substring(start, pos));
        }

        private boolean eat(char c) {
            if (pos < s.length() && s.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void skipSpaces() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }
    }
}
