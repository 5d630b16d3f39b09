/*
 * Sends two Base64 face images to the face service's match endpoint and returns the raw response
 * text for the caller to parse.
 */
package com.galtevia.guojing.wlq.face.baidu.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galtevia.guojing.wlq.face.util.Host;
import com.galtevia.guojing.wlq.face.util.PostTool;

import java.nio.charset.StandardCharsets;

/**
 * 人脸比对：本应用调用外部人脸服务 /face/match 的客户端。
 */
public class FaceMatch {

    /**
     * 比对两张 BASE64 图片，返回接口的响应文本；请求失败时返回 error_code 222201
     */
    public static String faceMatch(String image1, String image2) {
        // The body is a JSON array with one object per image, in the order given.
        JSONArray body = new JSONArray();
        body.add(image(image1));
        body.add(image(image2));
        try {
            return PostTool.post(Host.FACE_HOST + "/face/match",
                    body.toJSONString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the method returns a non-zero error_code instead of throwing, so a caller
            // that reads error_code sees the failure.
            JSONObject error = new JSONObject();
            error.put("error_code", 222201);
            error.put("error_msg", "request failed: " + e.getMessage());
            return error.toJSONString();
        }
    }

    private static JSONObject image(String base64) {
        JSONObject obj = new JSONObject();
        obj.put("image", base64);
        obj.put("image_type", "BASE64");
        return obj;
    }
}
