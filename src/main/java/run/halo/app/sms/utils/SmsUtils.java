/*
 * Checks phone number format and draws random numeric codes for SMS verification.
 */
package run.halo.app.sms.utils;

import java.security.SecureRandom;
import java.util.regex.Pattern;

public final class SmsUtils {

    /**
     * Mainland China mobile numbers: 11 digits starting with 1.
     */
    private static final Pattern PHONE = Pattern.compile("1\\d{10}");

    private static final SecureRandom RANDOM = new SecureRandom();

    private SmsUtils() {
    }

    public static boolean isPhone(String phone) {
        // matches needs the whole string to fit, so 10 or 12 digits fail, and null gives false
        // rather than an error.
        return phone != null && PHONE.matcher(phone).matches();
    }

    public static String generateTokenCode(int length) {
        var code = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each digit is drawn independently from 0 to 9, so a code may start with zero.
            code.append(RANDOM.nextInt(10));
        }
        return code.toString();
    }
}
