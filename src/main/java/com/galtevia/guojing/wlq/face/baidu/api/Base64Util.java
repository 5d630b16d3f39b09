/*
 * Encodes bytes as Base64 on a single line, since NO_WRAP leaves out all line breaks.
 */
package com.galtevia.guojing.wlq.face.baidu.api;

import android.util.Base64;

/**
 * Base64 编码（人脸比对、身份证识别接口的图片参数）
 */
public class Base64Util {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
