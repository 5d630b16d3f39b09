package com.galtevia.guojing.wlq.face.util;

/**
 * Where the servers are. A setting: the system properties wlq.server (the back end) and
 * wlq.face (the face and ID card service) override the default on this machine.
 */
public class Host {
    /** 后台服务地址 */
    public static final String HOST = System.getProperty("wlq.server", "http://127.0.0.1:18080");
    /** 人脸比对、身份证识别服务地址 */
    public static final String FACE_HOST = System.getProperty("wlq.face", HOST);

    /** 测试身份证号，不受年龄限制 */
    public static final String[] testIdCardsArr = {"411303199001010010"};
}
