/*
 * Reads an ID card front photo from a file and sends it to the OCR service. It then turns the
 * reply's words_result entries into an IdCardInfo.
 */
package com.galtevia.guojing.wlq.face.baidu.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galtevia.guojing.wlq.face.bean.IdCardInfo;
import com.galtevia.guojing.wlq.face.util.Host;
import com.galtevia.guojing.wlq.face.util.PostTool;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 身份证识别：本应用调用外部 OCR 服务 /ocr/idcard 的客户端。
 */
public class IdcardUtil {

    /**
     * 识别身份证正面照片，未识别到内容或出错时返回 null
     */
    public static IdCardInfo getIdCardInfo(String path) {
        try {
            byte[] bytes = Files.readAllBytes(new File(path).toPath());
            // The Base64 text is URL-encoded because it travels in a form body, where '+' would be
            // read as a space and '=' as a separator.
            String param = "id_card_side=front&image=" + URLEncoder.encode(Base64Util.encode(bytes), "UTF-8");
            String text = PostTool.post(Host.FACE_HOST + "/ocr/idcard",
                    param.getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded");
            JSONObject obj = JSON.parseObject(text);
            // A reply without words_result_num also reads as 0, so it also yields null.
            if (obj.getIntValue("words_result_num") == 0) {
                return null;
            }
            JSONObject words = obj.getJSONObject("words_result");
            IdCardInfo info = new IdCardInfo();
            info.setName(word(words, "姓名"));
            info.setSex(word(words, "性别"));
            info.setNation(word(words, "民族"));
            info.setBirthday(word(words, "出生"));
            info.setAddress(word(words, "住址"));
            info.setIdcard(word(words, "公民身份号码"));
            return info;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String word(JSONObject words, String key) {
        JSONObject item = words.getJSONObject(key);
        // A missing key leaves only that field null, so callers must check each field they need,
        // as the ID number check does.
        return item == null ? null : item.getString("words");
    }
}
