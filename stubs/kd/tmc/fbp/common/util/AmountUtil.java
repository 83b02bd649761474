/* Replacement for the maker's amount helpers: an amount as Chinese capital money text. */
package kd.tmc.fbp.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class AmountUtil {
    private static final String DIGITS = "零壹贰叁肆伍陆柒捌玖";
    private static final String[] SMALL_UNITS = {"", "拾", "佰", "仟"};
    private static final String[] GROUP_UNITS = {"", "万", "亿", "万亿"};

    /** E.g. 1005.20 gives 壹仟零伍元贰角整, 0.05 gives 伍分, 0 gives 零元整. */
    public static String number2CNMontrayUnit(BigDecimal amount) {
        if (amount == null) {
            return "";
        }
        long cents = amount.abs().setScale(2, RoundingMode.HALF_UP).movePointRight(2).longValueExact();
        long yuan = cents / 100;
        int jiao = (int)(cents / 10 % 10);
        int fen = (int)(cents % 10);
        StringBuilder text = new StringBuilder(amount.signum() < 0 && cents > 0 ? "负" : "");
        if (yuan > 0) {
            text.append(integerText(yuan)).append('元');
        }
        if (jiao > 0) {
            text.append(DIGITS.charAt(jiao)).append('角');
        } else if (yuan > 0 && fen > 0) {
            text.append('零');
        }
        if (fen > 0) {
            text.append(DIGITS.charAt(fen)).append('分');
        } else {
            text.append(yuan == 0 && jiao == 0 ? "零元整" : "整");
        }
        return text.toString();
    }

    private static String integerText(long value) {
        StringBuilder text = new StringBuilder();
        boolean pendingZero = false;
        for (int group = GROUP_UNITS.length - 1; group >= 0; group--) {
            int part = (int)(value / (long)Math.pow(10000, group) % 10000);
            if (part == 0) {
                pendingZero = text.length() > 0;
                continue;
            }
            if (text.length() > 0 && (pendingZero || part < 1000)) {
                text.append('零');
            }
            text.append(groupText(part)).append(GROUP_UNITS[group]);
            pendingZero = false;
        }
        return text.toString();
    }

    private static String groupText(int part) {
        StringBuilder text = new StringBuilder();
        boolean zero = false;
        for (int pos = 3; pos >= 0; pos--) {
            int digit = part / (int)Math.pow(10, pos) % 10;
            if (digit == 0) {
                zero = text.length() > 0;
            } else {
                text.append(zero ? "零" : "").append(DIGITS.charAt(digit)).append(SMALL_UNITS[pos]);
                zero = false;
            }
        }
        return text.toString();
    }
}
