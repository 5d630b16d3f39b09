/*
 * Validates a mainland mobile number; String.matches anchors the whole pattern.
 */
package com.galtevia.guojing.wlq.face.util;

/**
 * 手机号格式校验
 */
public class PhoneFormatCheckUtils {

    /**
     * 大陆手机号：11 位，1 开头，第二位 3-9
     */
    public static boolean isPhoneLegal(String phone) {
        return phone != null && phone.matches("1[3-9]\\d{9}");
    }
}
